/*
 * Draws the inbox's small pieces: thin composables that fetch a shared lambda from InboxLambdas
 * and invoke it at once, a full-width invitation row, and the long-press menu of a thread. The
 * RowScope variants pass their own receiver on, so they can only be called inside a row slot such
 * as button content. ThreadOptions keeps one remembered integer that decides whether a
 * confirmation dialog is open and for which action. Menu items call dismiss before their action,
 * so the dialog appears with the menu already closed. Every change goes through store or
 * preference methods.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DorberiaThread

// The inbox's labels and icons are the shared lambdas of InboxLambdas.

@Composable internal fun SettingsIcon() = InboxLambdas.settingsIconContent()()

@Composable internal fun MoreIcon() = InboxLambdas.composeIconContent()()

@Composable internal fun InviteMenuLabel() = InboxLambdas.newMessageContent()()

@Composable internal fun NewGroupMenuLabel() = InboxLambdas.newGroupContent()()

@Composable internal fun NotesMenuLabel() = InboxLambdas.notesToSelfContent()()

@Composable internal fun SearchPlaceholder() = InboxLambdas.searchPlaceholderContent()()

@Composable internal fun SearchIcon() = InboxLambdas.searchIconContent()()

@Composable internal fun InviteDialogTitle() = InboxLambdas.pickContactTitleContent()()

/**
 * this hands the caller's RowScope to the lambda as its receiver, so the icon, gap and label are
 * placed in that row.
 */
@Composable internal fun RowScope.InviteButtonLabel() = InboxLambdas.addContactButtonContent()(this)

@Composable internal fun RowScope.ConfirmLabel() = InboxLambdas.addContactTextButtonContent()(this)

@Composable internal fun RowScope.CancelLabel() = InboxLambdas.cancelTextButtonContent()(this)

@Composable
internal fun InviteRow(contact: DorberiaThread, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        // apply supplies ThreadTitleContent as receiver, so RowScope.invoke runs in the button's RowScope.
        ThreadTitleContent(contact).apply { invoke() }
    }
}

/**
 * Values of the confirm state: 0 means no dialog, while BLOCK and DELETE name the action awaiting
 * confirmation.
 */
private const val BLOCK = 1
private const val DELETE = 2

/** The long-press menu of an inbox row; blocking and deleting ask first. */
@Composable
internal fun ThreadOptions(
    thread: DorberiaThread,
    store: DorberiaStore,
    expanded: Boolean,
    dismiss: () -> Unit,
    togglePin: () -> Unit,
    flipArchive: () -> Unit,
) {
    val preferences = LocalUiPreferences.current
    // Remembered across recompositions, so a chosen confirmation survives the menu closing.
    var confirm by remember { mutableIntStateOf(0) }
    // Only one-to-one threads with a peer get the receipts and block options; groups and
    // local-only threads do not.
    val contact = !thread.isGroup && !thread.localOnly
    // Each item closes the menu before its action runs; the check icon shows only when checked is
    // true, not for null or false.
    @Composable
    fun option(label: Int, checked: Boolean? = null, action: () -> Unit) = DropdownMenuItem(
        text = { Text(stringResource(label)) },
        onClick = { dismiss(); action() },
        trailingIcon = { if (checked == true) Icon(Icons.Default.Check, null) },
    )
    DropdownMenu(expanded = expanded, onDismissRequest = dismiss) {
        option(if (thread.pinned) R.string.unpin else R.string.pin, action = togglePin)
        option(if (thread.archived) R.string.unarchive else R.string.archive, action = flipArchive)
        // Exactly one of mark read or mark unread is offered, chosen by whether the unread count
        // is above zero.
        if (thread.unreadCount > 0) option(R.string.mark_read) { store.markRead(thread.id) }
        else option(R.string.mark_unread) { store.markUnread(thread.id) }
        // The shortcut is set only once it is unlocked; an existing one can always be removed.
        if (preferences.shortcut == thread.id) option(R.string.shortcut_remove) { preferences.selectShortcut(null) }
        else if (preferences.shortcutUnlocked) option(R.string.shortcut_for_thread) { preferences.selectShortcut(thread.id) }
        if (contact) {
            option(if (thread.shareReadReceipts) R.string.disable_contact_receipts else R.string.enable_contact_receipts) {
                store.setThreadReceipts(thread.id, !thread.shareReadReceipts)
            }
        }
        // Mute is offered for groups too, with a check while muted; local-only threads do not get
        // it.
        if (!thread.localOnly) option(R.string.call_mute, thread.muted) { store.setMuted(thread.id, !thread.muted) }
        if (contact) {
            // Unblocking acts at once; blocking only sets confirm, so the dialog below asks first.
            option(if (thread.blocked) R.string.unblock else R.string.block) {
                if (thread.blocked) store.setBlocked(thread.id, false) else confirm = BLOCK
            }
        }
        // Delete is offered for every thread and always waits for confirmation.
        option(R.string.delete) { confirm = DELETE }
    }
    // Both buttons and an outside dismiss reset confirm to 0; the confirm button resets it before
    // calling the store.
    if (confirm != 0) {
        val blocking = confirm == BLOCK
        AlertDialog(
            onDismissRequest = { confirm = 0 },
            confirmButton = {
                TextButton(onClick = {
                    confirm = 0
                    if (blocking) store.setBlocked(thread.id, true) else store.deleteThread(thread.id)
                }) { Text(stringResource(if (blocking) R.string.block else R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { confirm = 0 }) { CancelLabel() } },
            title = { Text(stringResource(if (blocking) R.string.block_title else R.string.delete_title)) },
            text = { Text(stringResource(if (blocking) R.string.block_desc else R.string.delete_desc)) },
        )
    }
}
