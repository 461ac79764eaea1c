/*
 * Drives the backup settings and onboarding composables inside a compose rule, swapping the screen
 * under test through the screen state. A backup needs a signed-in account in ShadowIdentity and
 * shows a recovery code that must be acknowledged. The same code then restores conversations and
 * attachments on a fresh install. Helpers wait for nodes (see), type a code into the restore
 * dialog (restore), and run suspend backup calls off the main thread while its looper turns (io).
 */
package fr.dorberia.android.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import fr.dorberia.android.core.Install
import fr.dorberia.android.core.RejectedPacket
import fr.dorberia.android.stubs.ShadowIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The backup screen against the Drive and sign-in stand-ins: back up, restore on a fresh install, refusals, the daily copy. */
@RunWith(RobolectricTestRunner::class)
class DriveBackupTest {
    /**
     * The compose rule is built here and chained inside rules, so it starts only after the
     * activity is registered.
     */
    private val ui = createComposeRule()

    /** The rule's ComponentActivity, which the app's manifest does not declare. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                // Registering the activity before base.evaluate lets the compose rule launch it.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(ui)
    /**
     * The composable shown by the content set in show. Tests assign it, and the UI recomposes.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})
    /**
     * Matches a node whose text is a recovery code: eight groups of eight uppercase hex digits
     * separated by single spaces, 64 digits in all.
     */
    private val code = SemanticsMatcher("recovery code") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("([0-9A-F]{8} ){7}[0-9A-F]{8}").matches(it.text) }
    }

    @Before
    fun show() = ui.setContent {
        // UiPreferences is built from the current context and provided to the screens through
        // LocalUiPreferences.
        CompositionLocalProvider(LocalUiPreferences provides UiPreferences(LocalContext.current)) { screen() }
    }

    @After
    fun signIn() {
        // Resets the account after each test, because refusals sets it to null and then to another
        // account.
        ShadowIdentity.account = "user@example.com"
    }

    @Test
    fun backUpAndRestore() {
        val a = Install("a").onboard("Alice")
        val b = Install("b").onboard("Bob")
        val bId = b.id
        runBlocking { b.store.acceptInvitation(a.store.createInvitation()) }
        a.await { a.thread(bId) }
        val picture = a.store.attachmentVault.importStream("a picture".byteInputStream(), "picture.txt", "public.plain-text")
        runBlocking { a.store.sendMessage(bId, "hello"); a.store.sendAttachment(bId, "look", picture) }
        screen = { BackupSettingsScreen(a.store) {} }
        ui.onNodeWithText("Back up now").performClick()
        // The code is read from the node so it can be typed back on the new install.
        val recovery = see(code).config[SemanticsProperties.Text].single().text
        // The backup completes only after the code is acknowledged.
        ui.onNodeWithText("I saved it").performClick()
        see(hasText("Backup complete."))

        // A new install that has accepted the terms but is not onboarded, where Onboarding offers
        // a restore.
        val c = fresh("c")
        screen = { Onboarding(c.store, {}) { _, _ -> } }
        ui.onNodeWithText("Restore a backup").performScrollTo().performClick()
        restore(recovery)
        see(hasText("Conversations restored."))
        val thread = c.await { it.threads.singleOrNull() }
        // The thread comes back with its title and both messages in order.
        assertEquals("Bob" to listOf("hello", "look"), thread.title to thread.messages.map { it.text })
        // The attachment's bytes are restored too: chunk 0 reads back "a picture".
        assertEquals("a picture", String(c.store.attachmentVault.readChunk(thread.messages[1].attachment!!, 0)))
        // The restored conversation can be read, but sending in it on c is refused.
        assertThrows(RejectedPacket::class.java) { runBlocking { c.store.sendMessage(thread.id, "more") } }
    }

    @Test
    fun refusals() {
        val a = fresh("a")
        screen = { BackupSettingsScreen(a.store) {} }
        // 64 hex digits are accepted as a code, so the lookup reaches Drive and finds nothing.
        restore("0123456789abcdef".repeat(4))
        see(hasText("No backup was found on Google Drive."))
        // 64 'Z' characters are not a valid code.
        restore("Z".repeat(64))
        see(hasText("This recovery code is not valid."))
        // With no account signed in, the backup asks for Drive access and is refused.
        ShadowIdentity.account = null
        ui.onNodeWithText("Back up now").performClick()
        see(hasText("Google Drive access was not granted."))
        ShadowIdentity.account = "user@example.com"
        ui.onNodeWithText("Back up now").performClick()
        see(code)
        ui.onNodeWithText("I saved it").performClick()
        // After a backup has been set up, switching to another account is refused as a mismatch.
        ShadowIdentity.account = "other@example.com"
        ui.onNodeWithText("Back up now").performClick()
        see(hasText("This Google account does not match the one used for backups."))
        // None of these steps created any thread.
        assertEquals(emptyList<Any>(), a.store.state.value.threads)
    }

    @Test
    fun dailyCopy() {
        val a = fresh("a")
        val backup = a.store.driveBackup
        screen = { BackupSettingsScreen(a.store) {} }
        // The only toggle on the screen turns on the daily copy, which first shows the recovery
        // code.
        ui.onNode(isToggleable()).performClick()
        see(code)
        ui.onNodeWithText("I saved it").performClick()
        ui.onNodeWithText("Back up now").performClick()
        see(hasText("Backup complete."))
        val last = backup.state.value.lastBackup!!
        // Right after a backup the copy is not due, so lastBackup stays the same.
        io { backup.copyIfDue(a.store, a) }
        assertEquals(last, backup.state.value.lastBackup)

        // Two days earlier: the daily copy is due again.
        a.store.shelf.saveBackup(a.store.shelf.loadBackup()!!.put("lastBackup", last - 2 * 86_400_000L))
        // lastBackup was rewound by 2 × 86,400,000 = 172,800,000 ms, so this call finds the copy
        // due and runs it.
        io { backup.copyIfDue(a.store, a) }
        // The copy ran, so lastBackup is no earlier than before.
        assertTrue(backup.state.value.lastBackup!! >= last)
    }

    private fun fresh(tag: String) = Install(tag).apply {
        // Waits for the store to load before accepting the terms.
        await { it.takeIf { it.loaded } }
        store.acceptTerms()
    }

    private fun see(matcher: SemanticsMatcher) = ui.run {
        // Waits up to 60 s for a match, then returns the last matching node in the tree.
        waitUntil(60_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(matcher).onLast().fetchSemanticsNode()
    }

    /** Opens the restore dialog, types the code and confirms. */
    private fun restore(recovery: String) {
        // The last clickable "Restore" opens the dialog. After typing, the dialog's own button is
        // the last clickable "Restore".
        ui.onAllNodesWithText("Restore").filter(hasClickAction()).onLast().performScrollTo().performClick()
        ui.onNode(hasSetTextAction()).performTextInput(recovery)
        ui.onAllNodesWithText("Restore").filter(hasClickAction()).onLast().performClick()
    }

    /** Runs a backup call off the main thread while the main looper turns: authorization answers there. */
    private fun io(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        // waitForIdle inside the condition turns the main looper on each poll, which the
        // authorization step waits on. The limit is 60 s.
        ui.waitUntil(60_000) { ui.waitForIdle(); job.isCompleted }
    }
}
