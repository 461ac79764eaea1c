/*
 * Launches MainActivity through an Android compose rule and plays user flows on its screens. The
 * flows are the terms and onboarding, nickname rules, reporting abuse, notes across a reload,
 * pinning and archiving, the background delivery service with its notification, invitations
 * including one to a paused install, and voice playback. store reads the activity's DorberiaStore,
 * so tests can set or check state directly. shows finds text by string resource, waits for a match
 * and takes the last one. Extra installs made with Install talk to this app's store.
 */
package fr.dorberia.android.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import fr.dorberia.android.MainActivity
import fr.dorberia.android.R
import fr.dorberia.android.core.DeviceThread
import fr.dorberia.android.core.DorberiaProfile
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DorberiaThread
import fr.dorberia.android.core.Install
import fr.dorberia.android.core.TorStatus
import fr.dorberia.android.core.VoiceRecordingState
import fr.dorberia.android.core.queueVoice
import android.Manifest
import android.os.Looper
import java.time.Duration
import org.robolectric.shadows.ShadowMediaPlayer
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsProperties
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import fr.dorberia.android.BackgroundDelivery
import fr.dorberia.android.BackgroundDeliveryService
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric

/** The app from its start, driven through MainActivity's screens as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class StartTest {
    /**
     * The rule starts MainActivity before each test, and rule.activity is that instance.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use fetches the store for the current activity.
     */
    private val store get() = DorberiaStore.get(rule.activity)

    /**
     * Runs before the rule starts MainActivity. The stubs/tor path is resolved against the working
     * directory.
     */
    init {
        // Tor's socket paths live under Robolectric's data folder, named after the test: they fit only for short names.
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/tor").absolutePath
    }

    /**
     * Resolves a string resource through the activity, so the test matches the same text the UI
     * shows.
     */
    private fun text(id: Int) = rule.activity.getString(id)
    private fun shows(id: Int) = shows(text(id))
    private fun shows(text: String): SemanticsNodeInteraction {
        // Waits up to 20 s for at least one node with exactly that text.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // The last match: a menu's popup comes after the swipe backgrounds that repeat its labels.
        return rule.onAllNodesWithText(text).onLast()
    }

    /**
     * The shortest path to a ready account: accept the terms, type a nickname, continue, open the
     * app and wait for the inbox.
     */
    private fun onboard(name: String) {
        shows(R.string.terms_accept).performClick()
        shows(R.string.nickname).performTextInput(name)
        shows(R.string.continue_setup).performClick()
        shows(R.string.open_app).performClick()
        shows(R.string.inbox)
    }

    @Test
    fun termsLeadToOnboarding() {
        // Before acceptance only the terms gate shows, and accepting moves on to the profile
        // introduction.
        shows(R.string.terms_gate_body)
        shows(R.string.terms_accept).performClick()
        shows(R.string.profile_intro)
    }

    @Test
    fun reportAbuse() {
        onboard("Ada")
        rule.onNodeWithContentDescription(text(R.string.settings)).performClick()
        shows(R.string.report_abuse).performScrollTo().performClick()
        shows(R.string.report_open_email).performClick()
        val mail = shadowOf(rule.activity.application).nextStartedActivity
        // The report button opens a mail composer with ACTION_SENDTO. The address is read from the
        // data URI's scheme-specific part.
        assertEquals(Intent.ACTION_SENDTO to "contact@moderation.example", mail.action to mail.data?.schemeSpecificPart)
    }

    @Test
    fun nicknameRules() {
        shows(R.string.terms_accept).performClick()
        // With an empty nickname, continue is disabled.
        shows(R.string.continue_setup).assertIsNotEnabled()
        // 29 characters are still refused, so the length limit lies below that.
        shows(R.string.nickname).performTextInput("a".repeat(29))
        shows(R.string.continue_setup).assertIsNotEnabled()
        // Replacement rather than input, so the field then holds only "Ada".
        shows(R.string.nickname).performTextReplacement("Ada")
        shows(R.string.choose_avatar).performClick()
        shows("Coral").performClick()
        shows(R.string.close).performClick()
        shows(R.string.continue_setup).assertIsEnabled().performClick()
        shows(R.string.open_app).performClick()
        shows(R.string.inbox)
        // The avatar picked as "Coral" is saved as 2, together with the nickname.
        assertEquals(DorberiaProfile("Ada", 2), store.state.value.profile)
        // Tor becomes ready after onboarding.
        shows(R.string.tor_ready)
    }

    @Test
    fun notesStayAfterReload() {
        onboard("Ada")
        rule.onNodeWithContentDescription(text(R.string.compose)).performClick()
        shows(R.string.notes_to_self).performClick()
        shows(R.string.message).performTextInput("milk")
        rule.onNodeWithContentDescription(text(R.string.send)).performClick()
        shows("milk")
        // A second DorberiaStore on the same activity loads from disk, so the note must have been
        // saved there.
        val reloaded = DorberiaStore(rule.activity)
        rule.waitUntil(20_000) { reloaded.state.value.threads.any { thread -> thread.messages.any { it.text == "milk" } } }
        // The notes thread is the only thread, and it carries the device notes id.
        assertEquals(DeviceThread.DEVICE_NOTES_ID, reloaded.state.value.threads.single().id)
    }

    @Test
    fun pinAndArchive() {
        onboard("Ada")
        runBlocking {
            // Writes two threads directly under the store mutex, without invitations.
            store.mutex.withLock { store.commit(store.disk.copy(threads = listOf(DorberiaThread("bea", "Bea"), DorberiaThread("cy", "Cy")))) }
        }
        shows("Cy").performTouchInput { longClick() }
        shows(R.string.pin).performClick()
        // Waits for the pin to reach the store state.
        rule.waitUntil(10_000) { store.state.value.threads.any { it.pinned } }
        // Moves the compose clock on 2 s before positions are read.
        rule.mainClock.advanceTimeBy(2_000)
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // The pinned Cy is drawn above Bea, even though Bea comes first in the threads list.
        assert(top("Cy") < top("Bea"))
        shows("Bea").performTouchInput { longClick() }
        shows(R.string.archive).performClick()
        // The archived thread leaves the inbox and is found only in the archive folder.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Bea").fetchSemanticsNodes().isEmpty() }
        shows(R.string.archive_folder).performClick()
        shows("Bea")
    }

    @Test
    fun backgroundDelivery() {
        onboard("Ada")
        val app = rule.activity.application
        BackgroundDelivery.setEnabled(app, true)
        // Moving the activity down to CREATED puts the app in the background, after which a
        // service start is expected.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Polls up to 200 times, 50 ms apart (10 s in all), for the next started or stopped
        // service intent, and throws if none comes.
        fun next(started: Boolean): Intent {
            repeat(200) {
                shadowOf(app).run { if (started) nextStartedService else nextStoppedService }?.let { return it }
                Thread.sleep(50)
            }
            throw AssertionError("no service intent")
        }
        // The recorded intent is used to build the service and run its first start command, since
        // Robolectric does not run services by itself.
        val service = Robolectric.buildService(BackgroundDeliveryService::class.java, next(true)).create().startCommand(0, 1)
        // The service's notification must be the only one, and it carries a single action, stop.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val stop = notification.actions.single()
        assertEquals(text(R.string.background_delivery_title) to text(R.string.background_delivery_stop), notification.extras.getString(Notification.EXTRA_TITLE) to stop.title)
        // Tapping stop sends another start intent, which is fed in below as start command 2.
        stop.actionIntent.send()
        service.withIntent(next(true)).startCommand(0, 2)
        // Handling that intent turns the setting off, and a stop of BackgroundDeliveryService is
        // recorded.
        assertFalse(BackgroundDelivery.isEnabled(app))
        assertEquals(BackgroundDeliveryService::class.java.name, next(false).component?.className)
        service.destroy()
        // Destroying the service clears its notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun invitations() {
        onboard("Ada")
        val (b, c) = Install("b").onboard("Bob") to Install("c").onboard("Cy")
        shows(R.string.add_contact).performClick()
        shows(R.string.invitation_create).performClick()
        // The invitation link is shown as text containing the pairing URL.
        val shown = rule.onAllNodes(hasText("https://pairing.example/", substring = true))
        rule.waitUntil(60_000) { shown.fetchSemanticsNodes().isNotEmpty() }
        val link = shown.onLast().fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        // Bob accepts the shown link. Ada's screen then shows Bob's profile, and the link
        // disappears.
        runBlocking { b.store.acceptInvitation(link) }
        shows(text(R.string.invited_profile).format("Bob"))
        assertEquals(0, shown.fetchSemanticsNodes().size)

        // Cy's link, opened while Cy is away: it waits until Cy is back.
        shows(R.string.invite_field).performTextInput(runBlocking { c.store.createInvitation() })
        // Cy's link is already in the field, and pausing Cy now makes opening it wait.
        c.store.activity.value = false
        c.await { it.takeIf { it.tor == TorStatus.PAUSED } }
        shows(R.string.verify_link).performClick()
        shows(R.string.accept).performClick()
        // While Cy is paused, the accept stays pending.
        shows(R.string.request_pending)
        c.store.activity.value = true
        // Once Cy is active again, the pending request completes and Cy's profile appears.
        shows(text(R.string.invited_profile).format("Cy"))
    }

    @Test
    fun voicePlayback() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        onboard("Ada")
        shows(R.string.tor_ready)
        val b = Install("b").onboard("Bob")
        // Bob accepts an invitation from the app's store directly, without the UI.
        runBlocking { b.store.acceptInvitation(store.createInvitation()) }
        // Bob's only thread is the one with Ada, and its id is where the voice message goes.
        val ada = b.await { state -> state.threads.singleOrNull()?.id }
        runBlocking { b.store.voiceRecorder.start() }
        // Records at least 2 seconds on Bob's side before finishing.
        b.await { (b.store.voiceRecorder.state.value as? VoiceRecordingState.Recording)?.takeIf { it.seconds >= 2 } }
        runBlocking { b.store.queueVoice(ada, b.store.voiceRecorder.finish()) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each MediaPlayer the app creates is captured in order: index 0 for the first tap, 1 for
        // the second.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        shows("Bob").performClick()
        rule.waitUntil(60_000) { store.state.value.threads.any { thread -> thread.messages.any { it.voiceDuration != null } } }
        val seconds = store.state.value.threads.flatMap { it.messages }.firstNotNullOf { it.voiceDuration }
        // The label is the voice message text plus the duration as minutes:seconds; 2 seconds
        // gives "… 0:02". This form holds only below a minute.
        val voice = "${text(R.string.voice_message)} 0:%02d".format(seconds)

        shows(voice).performClick()
        // The player's events run on the main looper, which waitUntil alone does not turn.
        fun player(index: Int, state: ShadowMediaPlayer.State) = rule.waitUntil(10_000) { rule.waitForIdle(); players.getOrNull(index)?.state == state }
        player(0, ShadowMediaPlayer.State.STARTED)
        // Runs the main looper past the whole duration plus one second, so the player reaches its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds + 1L))
        player(0, ShadowMediaPlayer.State.END)
        // Playback finished without showing the error text.
        assertEquals(0, rule.onAllNodesWithText(text(R.string.playback_error)).fetchSemanticsNodes().size)

        // A second tap on the playing message stops it.
        shows(voice).performClick()
        player(1, ShadowMediaPlayer.State.STARTED)
        // A second tap on the same message while player 1 is playing.
        shows(voice).performClick()
        rule.waitForIdle()
        assertEquals(ShadowMediaPlayer.State.END, players[1].state)
    }
}
