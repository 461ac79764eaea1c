package fr.dorberia.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.push.DorberiaAlerts
import fr.dorberia.android.ui.Dorberia

/** Hosts the whole interface and hands it the invitation link the app was opened with. */
class MainActivity : ComponentActivity() {
    private val store by lazy { DorberiaStore.get(this) }
    private var incoming by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incoming = if (savedInstanceState != null) savedInstanceState.getString(INCOMING) else link(intent)
        setContent {
            Dorberia(store, incoming) {
                // Consumed for good: neither a recreation nor a relaunch from Recents replays it.
                incoming = null
                intent.data = null
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        link(intent)?.let { incoming = it }
    }

    override fun onStart() {
        super.onStart()
        DorberiaAlerts.get(this).becameForeground()
        store.activity.value = true
    }

    override fun onStop() {
        store.activity.value = false
        DorberiaAlerts.get(this).leftForeground()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(INCOMING, incoming)
    }

    private fun link(intent: Intent?): String? = intent
        ?.takeIf { it.action == Intent.ACTION_VIEW && it.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0 }
        ?.dataString

    private companion object {
        const val INCOMING = "incoming"
    }
}
