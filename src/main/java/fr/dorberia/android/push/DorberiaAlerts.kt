/*
 * Keeps one process-wide alert state: the user's stored request, the current push registration id,
 * broker confirmation and a contact-limit flag, each exposed as a StateFlow. Requests and
 * foreground changes go through reconcile. It republishes the preference, drops registration state
 * when alerts may no longer be delivered, and restarts a single background job that enrolls with
 * or withdraws from Firebase messaging under a mutex. That job retries every 30 seconds while the
 * app stays in the foreground. The messaging service feeds registration ids and alerts in, and
 * notify posts them only while no activity is in the foreground and alerts are allowed.
 */
package fr.dorberia.android.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import fr.dorberia.android.BuildConfig
import fr.dorberia.android.DorberiaConditions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Instances come only from get, which passes the application context.
 */
class DorberiaAlerts private constructor(private val context: Context) {
    /**
     * Holds REQUESTED and HAD_REGISTRATION across process restarts.
     */
    private val preferences = context.getSharedPreferences("dorberia_alerts", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps a failed enrollment job from cancelling the scope, so later reconcile
     * calls can still launch; IO because updateEnrollment blocks in Tasks.await for up to 20
     * seconds.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes updateEnrollment, so an attempt still running in a replaced job finishes before
     * the new job's attempt starts.
     */
    private val enrollment = Mutex()
    private val preference = MutableStateFlow(readPreference())
    private val registration = MutableStateFlow<String?>(null)
    private val linked = MutableStateFlow(false)
    private val limited = MutableStateFlow(false)
    private val notifications = DorberiaNotifications(context)

    /**
     * Written by the lifecycle calls and read on worker threads, hence volatile.
     */
    @Volatile
    private var foreground = false

    /**
     * The one enrollment loop; each reconcile, under its lock, cancels it and launches a
     * replacement.
     */
    private var refresh: Job? = null

    val state: StateFlow<AlertPreference> = preference.asStateFlow()
    /** Firebase installation id of the current registration. */
    val target: StateFlow<String?> = registration.asStateFlow()
    /** Whether the broker confirmed the current target; a new target clears it. */
    val ready: StateFlow<Boolean> = linked.asStateFlow()
    val contactLimitReached: StateFlow<Boolean> = limited.asStateFlow()

    /**
     * Turning alerts on is refused without saving unless push is available, notifications are
     * permitted and the conditions are accepted; the fresh snapshot is still published so
     * observers see why. Turning them off is always saved.
     */
    fun request(enabled: Boolean) {
        val choice = readPreference()
        if (enabled && (!choice.available || !choice.permitted || !DorberiaConditions.isAccepted(context))) {
            preference.value = choice
            return
        }
        preferences.edit().putBoolean(REQUESTED, enabled).apply()
        reconcile()
    }

    /** Records the current installation id. */
    fun saveRegistration(fid: String) {
        // Ids are ignored while alerts may not register or when they fail FID; a changed id clears
        // confirmation before it is published, so the new target never appears as ready.
        if (mayRegister(readPreference()) && FID.matches(fid)) {
            if (registration.value != fid) linked.value = false
            registration.value = fid
        }
    }

    fun discardRegistration(fid: String) {
        // Clears only while the id is still current, so a late callback for an old id cannot drop
        // a newer one.
        if (registration.compareAndSet(fid, null)) linked.value = false
    }

    /** Marks whether the broker has confirmed the given registration, if it is still current. */
    fun setBrokerReady(fid: String, active: Boolean) {
        if (registration.value == fid) linked.value = active
    }

    fun setContactLimitReached(active: Boolean) {
        limited.value = active
    }

    fun initializeForDelivery() {
        // Builds the Firebase app so a process started for a push can deliver; failures are
        // swallowed.
        if (mayRegister(readPreference())) runCatching { firebaseApp() }
    }

    /** Suppress system alerts while any Dorberia activity is visible. */
    fun becameForeground() {
        // Set before clearing, so an alert arriving meanwhile is not posted over the cleared tray.
        foreground = true
        notifications.clear()
        // Permission or Play services may have changed while away, so the preference is re-read
        // and enrollment restarted.
        reconcile()
    }

    fun leftForeground() { foreground = false }
    /**
     * Re-reads the preference on every call, so a revoked permission takes effect at once.
     */
    fun canNotify(): Boolean = !foreground && mayRegister(readPreference())

    fun notify(kind: AlertKind) {
        if (canNotify()) notifications.post(kind)
    }

    fun clear(kind: AlertKind) = notifications.clear(kind)

    /**
     * Synchronized so concurrent callers cannot each cancel the old job and leave two loops
     * running.
     */
    @Synchronized
    private fun reconcile() {
        val choice = readPreference()
        preference.value = choice
        // Local registration state and shown notifications are dropped at once; withdrawal from
        // FCM follows on the worker.
        if (!mayRegister(choice)) {
            registration.value = null
            linked.value = false
            limited.value = false
            notifications.clear()
        }
        refresh?.cancel()
        refresh = worker.launch {
            // A failed attempt is retried only while in the foreground: a failure at t=0 is
            // retried near t=30 s if still foreground, otherwise the loop ends until the next
            // becameForeground.
            while (true) {
                enrollment.withLock { if (updateEnrollment()) return@launch }
                delay(RETRY_DELAY_MS)
                if (!foreground) return@launch
            }
        }
    }

    /** Registers with or withdraws from FCM; returns false when the attempt should be retried. */
    private fun updateEnrollment(): Boolean {
        val choice = readPreference()
        if (mayRegister(choice)) {
            val messaging = messaging() ?: return false
            // Committed synchronously before registering, so an interrupted registration still
            // leads to a later withdrawal.
            if (!preferences.edit().putBoolean(HAD_REGISTRATION, true).commit()) return false
            // A failure or a wait past 20 seconds yields false, and the loop retries.
            return runCatching { Tasks.await(messaging.register(), TIMEOUT_SECONDS, TimeUnit.SECONDS) }.isSuccess
        }
        // Nothing to withdraw without Play services or if this install never registered, so this
        // counts as done.
        if (!choice.available || !preferences.getBoolean(HAD_REGISTRATION, false)) return true
        // Withdrawal runs only when alerts may not register.
        val messaging = messaging() ?: return false
        return runCatching {
            Tasks.await(messaging.unregister(), TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // Remove the local installation record only after FCM has withdrawn its token.
            Tasks.await(FirebaseInstallations.getInstance().delete(), TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }.onSuccess { preferences.edit().remove(HAD_REGISTRATION).apply() }.isSuccess
    }

    @Synchronized
    private fun firebaseApp(): FirebaseApp? {
        // Null without a built-in app id; otherwise reuses the default app or initializes it from
        // BuildConfig, synchronized so two threads cannot both initialize it.
        if (!configured) return null
        return FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            ?: FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
                .setApplicationId(BuildConfig.FCM_APP_ID)
                .setProjectId(BuildConfig.FCM_PROJECT_ID)
                .setGcmSenderId(BuildConfig.FCM_SENDER_ID)
                .setApiKey(BuildConfig.FCM_API_KEY)
                .build())
    }

    /**
     * Any exception becomes null, which updateEnrollment treats as a retry.
     */
    private fun messaging(): FirebaseMessaging? = runCatching {
        firebaseApp()?.let { FirebaseMessaging.getInstance() }
    }.getOrNull()

    private fun readPreference(): AlertPreference {
        // Any exception from the Play services check counts as unavailable.
        val available = configured && runCatching {
            GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }.getOrDefault(false)
        // Needs the runtime permission on Android 13 and later plus the app-level switch; on
        // Android 12, enabled notifications alone give true.
        val permitted = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) &&
                context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()
        return AlertPreference(preferences.getBoolean(REQUESTED, false), available, permitted)
    }

    private fun mayRegister(choice: AlertPreference): Boolean =
        choice.requested && choice.available && choice.permitted && DorberiaConditions.isAccepted(context)

    companion object {
        // False when the build supplies no FCM app id, which also makes push unavailable.
        val configured = BuildConfig.FCM_APP_ID.isNotEmpty()
        private const val HAD_REGISTRATION = "had_registration"
        private const val REQUESTED = "requested"
        private const val TIMEOUT_SECONDS = 20L
        private const val RETRY_DELAY_MS = 30_000L
        // Exactly 22 characters: first c to f, then letters, digits, underscore or hyphen.
        private val FID = Regex("[cdef][A-Za-z0-9_-]{21}")
        @Volatile private var instance: DorberiaAlerts? = null

        // Double-checked locking on the volatile instance; the application context keeps the
        // singleton from holding an activity.
        fun get(context: Context): DorberiaAlerts = instance ?: synchronized(this) {
            instance ?: DorberiaAlerts(context.applicationContext).also { instance = it }
        }
    }
}
