// Stand-in for Google Play services and Firebase Cloud Messaging's servers, which Robolectric lacks: Play services
// report themselves available, FirebaseMessaging.register/unregister enrol a local installation id with these
// "servers" and answer through the app's messaging service (FCM_REGISTERED / FCM_UNREGISTERED), and a push sent to a
// registered id reaches that service as Play services hand it over (com.google.android.c2dm.intent.RECEIVE).
// The shadows are installed for every Robolectric run by the shadows= line of src/test/resources/robolectric.properties.
package fr.dorberia.android.stubs

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import fr.dorberia.android.BuildConfig
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailabilityLight::class)
class ShadowGoogleApiAvailabilityLight {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    private var installation: String? = null

    @Implementation
    fun register(): Task<Void> {
        val id = installation ?: FcmServers.enrol().also { installation = it }
        FcmServers.hand(Intent("com.google.firebase.messaging.FCM_REGISTERED").putExtra("token", id))
        return Tasks.forResult(null)
    }

    @Implementation
    fun unregister(): Task<Void> {
        installation?.let {
            FcmServers.withdraw(it)
            FcmServers.hand(Intent("com.google.firebase.messaging.FCM_UNREGISTERED").putExtra("token", it))
        }
        installation = null
        return Tasks.forResult(null)
    }
}

/** The registered installation ids, and delivery of data messages to them. */
object FcmServers {
    private val registered = ConcurrentHashMap.newKeySet<String>()
    private val messages = AtomicLong()
    private val random = SecureRandom()

    /** A new installation id as Firebase shapes one: 22 base64url characters, the first c, d, e or f. */
    fun enrol(): String {
        val bytes = ByteArray(17).also(random::nextBytes)
        bytes[0] = (0x70 or (bytes[0].toInt() and 0x0f)).toByte()
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, 22).also(registered::add)
    }

    fun withdraw(id: String) { registered.remove(id) }

    /** Sends a data message to a registered id; false for an unknown one, as FCM answers UNREGISTERED. */
    fun send(id: String, data: Map<String, String>, collapse: String?): Boolean {
        if (id !in registered) return false
        hand(Intent("com.google.android.c2dm.intent.RECEIVE").apply {
            putExtra("from", BuildConfig.FCM_SENDER_ID)
            putExtra("google.message_id", "0:${messages.incrementAndGet()}")
            collapse?.let { putExtra("collapse_key", it) }
            data.forEach(::putExtra)
        })
        return true
    }

    /** Play services hand the intent to the app's MESSAGING_EVENT service from the main thread. */
    fun hand(intent: Intent) {
        Handler(Looper.getMainLooper()).post {
            val app = RuntimeEnvironment.getApplication()
            val target = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
                ?: return@post
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(target.serviceInfo.name) as Class<out Service>
            (Robolectric.buildService(type).create().get() as FirebaseMessagingService).handleIntent(intent)
        }
    }
}
