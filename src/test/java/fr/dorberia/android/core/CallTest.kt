package fr.dorberia.android.core

import android.Manifest
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.dorberia.android.BackgroundDelivery
import fr.dorberia.android.MainActivity
import fr.dorberia.android.stubs.CallSpeaker
import fr.dorberia.android.ui.Dorberia
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Two installs call each other over their Tor stand-ins; one of them is on screen. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    // A standard dispatcher resumes the screen's collectors on the main thread, as the app's would, not on the store's threads.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** Alice and Bob, contacts of each other; Bob's background delivery keeps his Tor up out of the app if asked. */
    private fun contacts(background: Boolean = false): Triple<Install, Install, Pair<String, String>> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val a = Install("a").onboard("Alice", 1)
        val b = Install("b").apply { BackgroundDelivery.setEnabled(this, background) }.onboard("Bob", 2)
        a.meet(b)
        return Triple(a, b, a.id to b.id)
    }

    private fun show(install: Install) = rule.runOnUiThread { rule.activity.setContent { Dorberia(install.store, null) {} } }

    /** Waits while the screen runs, so that its effects take their turn. */
    private fun until(test: () -> Boolean) = rule.waitUntil(60_000, test)

    private fun shown(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun Install.call(test: (DorberiaCall) -> Boolean) = until { store.calls.state.value?.let(test) == true }

    /** The call is over, and the notice shown for it, if one is given, is up. */
    private fun Install.ended(notice: String? = null) = until { store.calls.state.value == null && (notice == null || store.state.value.error == notice) }

    private fun heard(): List<Long> = CallSpeaker.played.values.map { it.get() }

    @Test
    fun ringAnswerTalkMuteHangUpAndDecline() {
        val (a, b, ids) = contacts()
        show(b)
        a.store.calls.start(ids.second)
        shown("Incoming call")
        rule.onNodeWithText("Answer").performClick()
        a.call { it.stage == CallStage.ACTIVE }
        b.call { it.stage == CallStage.ACTIVE }
        shown("Call in progress")
        // Each side's speaker plays what the other side's microphone records: a second of it.
        until { heard().let { it.size == 2 && it.all { samples -> samples > 48_000 } } }

        a.store.calls.toggleMute()
        a.call { it.muted }
        Thread.sleep(300)
        val before = heard()
        Thread.sleep(600)
        assertEquals("only Bob's voice still plays", 1, heard().zip(before).count { (now, then) -> now > then })

        a.store.calls.hangUp()
        a.ended()
        b.ended()

        a.store.calls.start(ids.second)
        shown("Incoming call")
        rule.onNodeWithText("Decline").performClick()
        b.ended()
        a.ended("Call declined.")
        // Alice's screen keeps the notice up: a second after it shows, it is still there.
        show(a)
        shown("Something went wrong.")
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Something went wrong.").assertExists()
    }

    @Test
    fun videoCallFromThread() {
        val (a, b, ids) = contacts()
        show(a)
        shown("Bob")
        rule.onNodeWithText("Bob").performClick()
        until { rule.onAllNodesWithContentDescription("Start a video call").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Start a video call").performClick()
        shown("Ringing...")
        b.call { it.stage == CallStage.INCOMING && it.videoRequested }
        b.store.calls.answer()
        // Once video is ready, Alice's call dialog turns her camera on; Bob turns his on himself.
        a.call { it.videoReady && it.cameraEnabled }
        b.call { it.videoReady }
        b.store.calls.toggleCamera()
        a.store.calls.setRemoteSurface(Surface(SurfaceTexture(0)))
        b.store.calls.setRemoteSurface(Surface(SurfaceTexture(0)))
        a.call { it.remoteVideo }
        b.call { it.remoteVideo && it.cameraEnabled }

        rule.onNodeWithText("Hang up").performClick()
        a.ended()
        b.ended()
    }

    @Test
    fun refusesLinksInBackgroundAndBlockedCallers() {
        val (a, b, ids) = contacts(background = true)
        // Bob out of the app still takes signals but no media link.
        b.store.activity.value = false
        a.store.calls.start(ids.second)
        b.call { it.stage == CallStage.INCOMING }
        b.store.calls.answer()
        a.ended("Call interrupted.")
        assertEquals(CallStage.CONNECTING, b.store.calls.state.value?.stage)
        assertEquals(TorStatus.READY, b.store.state.value.tor)
        b.store.calls.hangUp()
        b.ended()

        // A blocked contact's call never rings.
        b.store.activity.value = true
        b.store.setBlocked(ids.first, true)
        until { b.thread(ids.first)?.blocked == true }
        a.store.clearError()
        a.store.calls.start(ids.second)
        a.ended("Call interrupted.")
        assertEquals(null, b.store.calls.state.value)
    }
}
