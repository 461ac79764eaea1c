package fr.dorberia.android.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import fr.dorberia.android.core.DorberiaMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Copy-message action `() -> Unit` as a named class: copies the message text
// and confirms with a snackbar.
internal class CopyMessageAction(
    private val tap: () -> Unit,
    private val context: Context,
    private val messageLabel: String,
    private val message: DorberiaMessage,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val copied: String,
) : () -> Unit {
    override fun invoke() {
        tap()
        copySensitive(context, messageLabel, message.text)
        // invoke does not suspend, so the snackbar needs its own coroutine; the copy has already
        // finished synchronously.
        scope.launch { showCopiedSnackbar(snackbar, copied) }
    }
}
