/*
 * Runs two or three installs in one process against a push broker and checks that alerts reach a
 * paused install. The alerts singleton and Firebase exist once per process, so every install is
 * made through install, which clears both; the install made last owns them, which is why A is
 * always created last. A turns alerts on, its grant for a contact is confirmed and the broker
 * registers its key. A's next message then teaches the contact a route, and while A is paused the
 * contact's message wakes it through a notification. Turning alerts off, the route limit and
 * background delivery are covered as well.
 */
package fr.dorberia.android.core

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.FirebaseApp
import fr.dorberia.android.BackgroundDelivery
import fr.dorberia.android.MainActivity
import fr.dorberia.android.push.AlertKind
import fr.dorberia.android.push.DorberiaAlerts
import fr.dorberia.android.stubs.PushBrokerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push alerts through the broker and Firebase stand-ins, and background delivery. */
@RunWith(RobolectricTestRunner::class)
class PushAlertsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun permit() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Alerts and the Firebase app are one per process: each install made here gets its own, the last one receives pushes. */
    private fun install(tag: String, name: String): Install {
        // Clears the private static instance field by reflection, so the next install builds a new
        // alerts object.
        DorberiaAlerts::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        return Install(tag).onboard(name)
    }

    /** Waits, letting the main looper run what Play services hand to the app. */
    private fun <T : Any> Install.until(value: () -> T?): T = await { shadowOf(Looper.getMainLooper()).idle(); value() }

    /**
     * Waits until the install's Tor status reads PAUSED, which follows from setting activity to
     * false.
     */
    private fun Install.paused() = await { it.takeIf { it.tor == TorStatus.PAUSED } }

    @Test
    fun wakeThroughBroker() = runBlocking {
        PushBrokerStandIn().use { broker ->
            val b = install("b", "Bob")
            val a = install("a", "Alice")
            b.store.acceptInvitation(a.store.createInvitation())
            val (aId, bId) = a.id to b.id
            // A must already have its thread with B before alerts are requested, because grants
            // are kept per contact id.
            a.await { a.thread(bId) }
            a.store.alerts.request(true)
            a.until { a.store.disk.push.grants[bId]?.takeIf { it.confirmed } }
            // Only A's push key is registered, since B never requested alerts.
            assertEquals(setOf(a.store.disk.push.key), broker.registered())
            // A's next message carries its route for B.
            a.store.sendMessage(bId, "alerts on")
            b.await { b.store.disk.push.learned[aId] }

            a.store.activity.value = false
            a.paused()
            b.store.sendMessage(aId, "wake up")
            // Polls for the message alert under AlertKind.MESSAGE's notification id while the main
            // looper runs.
            val alert = a.until { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AlertKind.MESSAGE.notificationId) }
            // Sending the alert's content intent must start MainActivity.
            alert.contentIntent.send()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

            a.store.activity.value = true
            // With A active again, the message arrives over the normal path.
            a.await { a.thread(bId)?.messages?.singleOrNull { it.text == "wake up" } }
            a.store.alerts.request(false)
            // Turning alerts off unregisters A's key and leaves the broker empty.
            a.until { broker.registered().takeIf { it.isEmpty() } }
            // The broker refuses the route now: B forgets it.
            a.store.activity.value = false
            a.paused()
            b.store.sendMessage(aId, "gone")
            // B's send while A is paused now fails at the broker, and B drops the route it learned
            // for A.
            b.await { it.takeIf { b.store.disk.push.learned[aId] == null } }
            Unit
        }
    }

    @Test
    fun contactLimit() = runBlocking {
        // routeLimit = 1 lets the broker hold a single route, so of the two contacts only one
        // grant can be confirmed.
        PushBrokerStandIn(routeLimit = 1).use {
            val b = install("b", "Bob")
            val c = install("c", "Carol")
            val a = install("a", "Alice")
            b.store.acceptInvitation(a.store.createInvitation())
            c.store.acceptInvitation(a.store.createInvitation())
            val contacts = setOf(b.id, c.id)
            a.await { it.takeIf { it.threads.map { it.id }.containsAll(contacts) } }
            a.store.alerts.request(true)
            a.until { a.store.alerts.contactLimitReached.value.takeIf { it } }
            // Blocking the contact that got the one route frees it for the other.
            val granted = a.store.disk.push.grants.filterValues { it.confirmed }.keys.single()
            a.store.setBlocked(granted, true)
            // The blocked contact's grant is gone entirely, the other contact's grant is
            // confirmed, and the limit flag has cleared.
            a.until {
                a.store.disk.push.grants.takeIf { grants ->
                    grants.keys == contacts - granted && grants.values.all { it.confirmed } && !a.store.alerts.contactLimitReached.value
                }
            }
            Unit
        }
    }

    @Test
    fun backgroundDelivery() {
        val a = install("a", "Alice")
        BackgroundDelivery.setEnabled(a, true)
        a.store.activity.value = false
        // The install stays inactive for 1.5 seconds. With background delivery on, Tor must still
        // read READY instead of pausing.
        Thread.sleep(1_500)
        assertEquals(TorStatus.READY, a.store.state.value.tor)
        BackgroundDelivery.setEnabled(a, false)
        // Turning background delivery off lets the inactive install pause.
        a.paused()
    }
}
