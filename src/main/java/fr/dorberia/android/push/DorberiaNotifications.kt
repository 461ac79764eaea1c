/*
 * Posts and cancels the system notifications for each AlertKind under a fixed id per kind, so a
 * new alert replaces the previous one of that kind. post registers the kind's channel each time,
 * builds an immutable intent that opens MainActivity as the launcher entry, and shows a private,
 * auto-cancelling notification without a badge. Calls get high importance and expire after 25
 * seconds.
 */
package fr.dorberia.android.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fr.dorberia.android.MainActivity
import fr.dorberia.android.R

class DorberiaNotifications(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    fun clear() = AlertKind.entries.forEach { manager.cancel(it.notificationId) }

    fun clear(kind: AlertKind) = manager.cancel(kind.notificationId)

    fun post(kind: AlertKind) {
        val channel = NotificationChannel(
            kind.channel,
            context.getString(if (kind == AlertKind.CALL) R.string.alert_calls else R.string.alert_messages),
            if (kind == AlertKind.CALL) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(false)
        }
        // Recreating an existing channel keeps settings the user changed.
        manager.createNotificationChannel(channel)
        // The request code is the kind's notification id, so the two kinds keep separate pending
        // intents.
        val open = PendingIntent.getActivity(
            context,
            kind.notificationId,
            Intent(context, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, kind.channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Dorberia")
            .setContentText(context.getString(if (kind == AlertKind.CALL) R.string.alert_open_call else R.string.alert_open_message))
            .setCategory(if (kind == AlertKind.CALL) Notification.CATEGORY_CALL else Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(open)
            .apply { if (kind == AlertKind.CALL) setTimeoutAfter(25_000) }
            .build()
        // A SecurityException is swallowed and the alert is dropped.
        try { manager.notify(kind.notificationId, notification) }
        catch (_: SecurityException) { }
    }
}
