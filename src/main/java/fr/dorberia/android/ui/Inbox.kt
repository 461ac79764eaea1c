/*
 * Draws the inbox screen as one lazy list: a title bar with a menu, a Tor status item, search and
 * folder controls, then the matching thread rows, with an optional group composer and invite
 * dialog shown above it. The search text and the archive flag together decide which threads
 * appear, and the search ignores accents and case through folded(). ConversationRow draws a single
 * thread with a swipe action, a long-press menu and an unread badge. Swiping right toggles the pin
 * and swiping left flips the archive flag, both through the store, and then the swipe is reset.
 * The screen holds only UI state; changes to threads go out through callbacks or the store.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DorberiaThread
import fr.dorberia.android.core.TorStatus
import java.text.Normalizer
import java.util.Locale

/**
 * threads is the full list from both folders; archive selects which folder is shown. canInvite and
 * canNetwork decide whether the invite actions and the new-group menu item are offered.
 */
@Composable
fun InboxScreen(
    threads: List<DorberiaThread>,
    tor: TorStatus,
    archive: Boolean,
    setArchive: (Boolean) -> Unit,
    openConversation: (String) -> Unit,
    openNotes: () -> Unit,
    createGroup: (String, Set<String>) -> Unit,
    openInvitation: () -> Unit,
    canInvite: Boolean = true,
    canNetwork: Boolean = true,
    openSettings: () -> Unit,
    store: DorberiaStore
) {
    val preferences = LocalUiPreferences.current
    val haptic = haptic()
    // Only the query uses rememberSaveable, so it survives recreation; the menu, dialog and sheet
    // flags use plain remember and come back closed.
    var query by rememberSaveable { mutableStateOf("") }
    var menuExpanded by remember { mutableStateOf(false) }
    // The dialog flag is kept as a state object so that it can be passed whole to
    // PickerThreadItem. The delegated showInviteDialog on the next line reads and writes that same
    // state.
    val inviteDialog = remember { mutableStateOf(false) }
    var showInviteDialog by inviteDialog
    var showGroupSheet by remember { mutableStateOf(false) }
    // The query is recomputed only when the raw text changes; trimming and folding turn " Élan "
    // into "elan" before any match.
    val normalizedQuery = remember(query) { query.trim().folded() }
    // A thread is kept when its folder matches and the query is empty, or the folded title or the
    // folded text of any message contains it. sortedByDescending is stable and puts true before
    // false, so [A, B pinned, C] becomes [B, A, C]. Each run folds every message of every thread
    // again.
    val visibleThreads = remember(threads, archive, normalizedQuery) {
        threads.filter { thread ->
            thread.archived == archive &&
                (
                    normalizedQuery.isEmpty() ||
                        thread.title.folded().contains(normalizedQuery) ||
                        thread.messages.any { message -> message.text.folded().contains(normalizedQuery) }
                    )
        }.sortedByDescending(DorberiaThread::pinned)
    }
    // The shortcut is looked up among all threads, not only the visible ones, so a search that
    // hides it does not remove the button. It is null when the preference matches no thread id.
    val shortcutThread = threads.firstOrNull { thread -> thread.id == preferences.shortcut }
    // Clearing the query first means the other folder always opens unfiltered.
    val flipFolder = {
        haptic()
        query = ""
        setArchive(!archive)
    }

    // imePadding keeps the list above the keyboard while the search field has focus.
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item(key = "masthead") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Dorberia",
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = ivory,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Serif,
                    letterSpacing = (-1.55).sp,
                    maxLines = 1
                )
                FilledTonalIconButton(
                    onClick = {
                        haptic()
                        openSettings()
                    },
                    shape = card,
                    colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = ink)
                ) { SettingsIcon() }
                Box(contentAlignment = Alignment.TopStart) {
                    FilledIconButton(
                        onClick = {
                            haptic()
                            menuExpanded = true
                        },
                        shape = card
                    ) { MoreIcon() }
                    // With no threads yet and invites allowed, the invite item opens the
                    // invitation directly. In every other case it opens the dialog, which lacks
                    // its confirm button when canInvite is false.
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        DropdownMenuItem(
                            text = { InviteMenuLabel() },
                            onClick = {
                                menuExpanded = false
                                if (threads.isEmpty() && canInvite) {
                                    openInvitation()
                                } else {
                                    showInviteDialog = true
                                }
                            }
                        )
                        // The new-group entry is left out entirely when networking is off, so the
                        // group sheet cannot be opened from this menu.
                        if (canNetwork) {
                            DropdownMenuItem(
                                text = { NewGroupMenuLabel() },
                                onClick = {
                                    menuExpanded = false
                                    showGroupSheet = true
                                }
                            )
                        }
                        DropdownMenuItem(
                            text = { NotesMenuLabel() },
                            onClick = {
                                menuExpanded = false
                                openNotes()
                            }
                        )
                    }
                }
            }
        }
        item(key = "cast") { CastArt(tor) }
        item(key = "filters") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { SearchPlaceholder() },
                        leadingIcon = { SearchIcon() },
                        singleLine = true,
                        shape = card
                    )
                    OutlinedButton(
                        onClick = flipFolder,
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = card,
                        contentPadding = PaddingValues(horizontal = 10.dp)
                    ) {
                        // The label names the folder the button switches to, not the one currently
                        // shown.
                        Text(stringResource(if (archive) R.string.open_inbox else R.string.archive_folder))
                    }
                }
                // The shortcut button appears only in the inbox folder, and only when a thread
                // with the saved id exists.
                if (shortcutThread != null && !archive) {
                    OutlinedButton(
                        onClick = {
                            haptic()
                            openConversation(shortcutThread.id)
                        },
                        shape = card
                    ) {
                        Text(shortcutThread.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    SectionTitle(stringResource(if (archive) R.string.archived_chats else R.string.inbox))
                    // The invite button appears only in the inbox folder and only when invites are
                    // allowed.
                    if (!archive && canInvite) {
                        FilledTonalButton(
                            onClick = {
                                haptic()
                                openInvitation()
                            },
                            shape = card,
                            colors = ButtonDefaults.filledTonalButtonColors(containerColor = ink, contentColor = amber)
                        ) {
                            InviteButtonLabel()
                        }
                    }
                }
            }
        }
        // An active search takes priority over the folder when choosing the empty message. For
        // example, an archive search for "zz" that finds nothing shows search_empty, not
        // archive_empty.
        if (visibleThreads.isEmpty()) {
            item(key = "empty") {
                Text(
                    text = stringResource(
                        when {
                            normalizedQuery.isNotEmpty() -> R.string.search_empty
                            archive -> R.string.archive_empty
                            else -> R.string.inbox_empty
                        }
                    ),
                    modifier = Modifier.padding(vertical = 14.dp),
                    color = muted
                )
            }
        }
        // Rows are built by index into visibleThreads and keyed by thread id. Ids must therefore
        // be unique within visibleThreads, because LazyColumn rejects duplicate keys.
        items(
            visibleThreads.size,
            key = ThreadKeyFunction(DorberiaThread::id, visibleThreads),
            contentType = ThreadContentTypeFunction(ThreadNoContentType, visibleThreads),
        ) { ThreadRowItem(visibleThreads, store, { haptic() }, openConversation)(this, it) }
    }

    // Group candidates come from all threads in both folders, leaving out local-only threads,
    // existing groups and blocked threads. Creating a group closes the sheet before passing the
    // title and member set to createGroup.
    if (showGroupSheet) {
        val groupContacts = threads.filter { thread -> !thread.localOnly && !thread.isGroup && !thread.blocked }
        GroupComposer(
            contacts = groupContacts,
            close = { showGroupSheet = false },
            create = { title, members ->
                showGroupSheet = false
                createGroup(title, members)
            }
        )
    }

    // The dialog lists every thread that is not blocked, from both folders and including groups
    // and local-only threads. Confirming closes the dialog first and then opens the invitation.
    if (showInviteDialog) {
        val liveContacts = threads.filter { thread -> !thread.blocked }
        AlertDialog(
            onDismissRequest = { showInviteDialog = false },
            confirmButton = {
                if (canInvite) {
                    TextButton(
                        onClick = {
                            showInviteDialog = false
                            openInvitation()
                        }
                    ) { ConfirmLabel() }
                }
            },
            dismissButton = {
                TextButton(onClick = { showInviteDialog = false }) { CancelLabel() }
            },
            title = { InviteDialogTitle() },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 380.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items(
                        liveContacts.size,
                        key = PickerKeyFunction(DorberiaThread::id, liveContacts),
                        contentType = PickerContentTypeFunction(PickerNoContentType, liveContacts),
                    ) { PickerThreadItem(liveContacts, openConversation, inviteDialog)(this, it) }
                }
            }
        )
    }
}

/**
 * Renders one thread as a swipeable card. Tapping calls open, a long press shows ThreadOptions,
 * and a finished swipe toggles the pin or flips the archive flag through the store.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun ConversationRow(thread: DorberiaThread, store: DorberiaStore, open: () -> Unit) {
    val preferences = LocalUiPreferences.current
    val haptic = haptic()
    var showMenu by remember { mutableStateOf(false) }
    // preferences.earn(2) runs only when the thread is being archived and not when it is restored.
    // togglePin below likewise calls earn(1) only when pinning, so undoing either action adds
    // nothing.
    val flipArchive = {
        haptic()
        if (!thread.archived) preferences.earn(2)
        store.setArchived(thread.id, !thread.archived)
    }
    val togglePin = {
        haptic()
        if (!thread.pinned) preferences.earn(1)
        store.togglePin(thread.id)
    }
        // Both labels are read during composition so the swipe background can show them without
        // another resource lookup.
        val archiveLabel = stringResource(if (thread.archived) R.string.unarchive else R.string.archive)
    val pinLabel = stringResource(if (thread.pinned) R.string.unpin else R.string.pin)
    val dismissState = rememberSwipeToDismissBoxState()
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            val pinning = dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = card,
                color = Color(0xFF302317)
            ) {
                Box(
                    modifier = Modifier.padding(horizontal = 14.dp),
                    contentAlignment = if (pinning) Alignment.CenterStart else Alignment.CenterEnd
                ) {
                    Text(if (pinning) pinLabel else archiveLabel, color = amber)
                }
            }
        }
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = card,
            color = ink,
            border = BorderStroke(1.dp, outline)
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // combinedClickable comes before padding, so the whole 72 dp minimum row, padding
                // included, responds to taps and long presses.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                    .heightIn(min = 72.dp)
                        .combinedClickable(onClick = open, onLongClick = { haptic(); showMenu = true })
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(thread.avatar, 48.dp)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            threadTitle(thread),
                            color = ivory,
                            fontSize = 17.sp,
                            fontWeight = if (thread.unreadCount > 0) FontWeight.Black else FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The preview follows the last message and checks in order: voice,
                        // sticker, blank text, then text. A voice message that also has text shows
                        // the voice label. Blank text with no attachment shows an empty line.
                        if (preferences.previews) {
                            thread.messages.lastOrNull()?.let { message ->
                                val preview = when {
                                    message.voiceDuration != null -> stringResource(R.string.voice_message)
                                    message.sticker != null -> stickerTitle(message.sticker)
                                    message.text.isBlank() -> message.attachment?.name.orEmpty()
                                    else -> message.text
                                }
                                Text(preview, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    // The badge number is capped at 99, so 150 unread shows "99". The plural
                    // content description still carries the full count of 150 for screen readers.
                    if (thread.unreadCount > 0) {
                        val unreadLabel = pluralStringResource(
                            R.plurals.unread_count,
                            thread.unreadCount,
                            thread.unreadCount
                        )
                        Surface(
                            modifier = Modifier.semantics { contentDescription = unreadLabel },
                            shape = RoundedCornerShape(50),
                            color = amber
                        ) {
                            Text(
                                thread.unreadCount.coerceAtMost(99).toString(),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                color = Color.Black,
                                fontFamily = FontFamily.Serif,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
                // ThreadOptions sits in the same Box as the row, so its menu opens anchored to
                // this card. It shares the same pin and archive lambdas as the swipe.
                ThreadOptions(thread, store, showMenu, { showMenu = false }, togglePin, flipArchive)
            }
        }
    }
    // A finished swipe runs its action, then the row springs back.
    LaunchedEffect(dismissState.settledValue) {
        // The effect restarts on each change of settledValue. reset() returns the state to
        // Settled, which restarts it into the early-return branch, so each completed swipe runs
        // its action exactly once.
        when (dismissState.settledValue) {
            SwipeToDismissBoxValue.StartToEnd -> togglePin()
            SwipeToDismissBoxValue.EndToStart -> flipArchive()
            SwipeToDismissBoxValue.Settled -> return@LaunchedEffect
        }
        dismissState.reset()
    }
}

/**
 * A local-only thread with no restored source shows the localized notes label instead of its
 * stored title. The search in InboxScreen still matches against thread.title, not this label.
 */
@Composable
fun threadTitle(thread: DorberiaThread): String =
    if (thread.localOnly && thread.restoredSource == null) stringResource(R.string.notes_to_self) else thread.title

/**
 * The pattern matches runs of Unicode combining marks. After NFD splits "Ç" into "C" plus a
 * combining cedilla, the mark is removed, so "Ça" folds to "ca". Locale.ROOT keeps the lowercasing
 * the same on every device locale.
 */
private val diacritics = "\\p{M}+".toRegex()

// Strips accents and lowercases, so search ignores both.
private fun String.folded(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(diacritics, "").lowercase(Locale.ROOT)
