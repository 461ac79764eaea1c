/*
 * Routes Firebase messaging callbacks into the DorberiaAlerts singleton: registration ids are
 * saved or discarded there, and data-only messages from the configured sender are parsed into an
 * alert kind for notify.
 */
package fr.dorberia.android.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fr.dorberia.android.BuildConfig

class DorberiaMessagingService : FirebaseMessagingService() {
    /** A process started for a push has no Firebase app yet. */
    override fun onCreate() {
        super.onCreate()
        DorberiaAlerts.get(this).initializeForDelivery()
    }

    override fun onRegistered(installationId: String) {
        DorberiaAlerts.get(this).saveRegistration(installationId)
    }

    override fun onUnregistered(installationId: String) {
        DorberiaAlerts.get(this).discardRegistration(installationId)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages with a notification payload or from another sender are dropped; parse rejects
        // any other data.
        if (message.notification == null && message.from == BuildConfig.FCM_SENDER_ID) {
            AlertKind.parse(message.data)?.let { DorberiaAlerts.get(this).notify(it) }
        }
    }
}
