/*
 * Renders one message of a thread as a lazy-list row and connects its bubble to action objects.
 * The class is built once with the thread, the shared mutable UI state and the callbacks. The list
 * then calls invoke once per index. For each row it picks the message and works out its label. It
 * remembers each action object, keyed on that action's inputs, and turns write actions into null
 * when writing is not allowed. Finally it wraps the bubble in swipe-to-reply.
 */
package fr.dorberia.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R
import fr.dorberia.android.core.AttachmentRef
import fr.dorberia.android.core.DorberiaMessage
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DorberiaThread
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything a row needs, so the list only passes an index. The MutableState fields are
 * shared with whoever created them, so writes made by the actions are visible outside this row.
 */
class ThreadMessageItem(
    private val items: List<DorberiaMessage>,
    private val messageLabel: String,
    private val thread: DorberiaThread,
    private val peerNames: Map<String, String>,
    private val formatter: DateTimeFormatter,
    private val store: DorberiaStore,
    private val savingState: MutableState<AttachmentRef?>,
    private val tap: () -> Unit,
    private val saveDocumentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val fileErrorText: String,
    private val playingState: MutableState<AttachmentRef?>,
    private val context: Context,
    private val copiedText: String,
    private val quoteState: MutableState<String?>,
    private val editingState: MutableState<String?>,
    private val attachmentUriState: MutableState<Uri?>,
    private val attachmentMenuState: MutableState<Boolean>,
    private val voiceSession: VoiceSession,
    private val focusRequester: FocusRequester,
    private val draftState: MutableState<String>,
    private val reactToState: MutableState<DorberiaMessage?>,
    private val animationsEnabled: Boolean,
    private val canWrite: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range throws.
        val msg = items[index]
        val stickerLabel = msg.sticker?.let { stickerTitle(it) }
        // The label is chosen in order: the sticker title first, then the voice-message string
        // when voiceDuration is set, else messageLabel. For example, a sticker that also has a
        // voice duration still gets the sticker title.
        val authorLabel = stickerLabel
            ?: (if (msg.voiceDuration != null) stringResource(R.string.voice_message) else messageLabel)
        val isGroup = thread.isGroup
        val isLocalOnly = thread.localOnly
        val vault = store.attachmentVault
        // The action is keyed on its inputs, so the same instance is kept across recompositions
        // until one of them changes. It does not depend on msg.
        val onSaveAttachment = remember(savingState, tap, saveDocumentLauncher, coroutineScope, snackbarHostState, fileErrorText) {
            SaveAttachmentAction(tap, saveDocumentLauncher, coroutineScope, savingState, snackbarHostState, fileErrorText)
        }
        val voicePlaybackToggle = remember(playingState) { VoicePlaybackToggle(playingState) }
        // msg is a key, so a different message at this index gets a new copy action.
        val onMessageCopy = remember(tap, context, messageLabel, msg, coroutineScope, snackbarHostState, copiedText) {
            CopyMessageAction(tap, context, messageLabel, msg, coroutineScope, snackbarHostState, copiedText)
        }
        // Reply and react need write access; editing only applies to plain outgoing text.
        val onMessageReply = remember(tap, msg, voiceSession, thread, focusRequester, authorLabel, quoteState, editingState, attachmentUriState, attachmentMenuState) {
            // remember still builds the action, but takeIf turns it into null when canWrite is
            // false, and SwipeToReply and MessageBubble receive that null.
            ReplyAction(tap, msg, voiceSession, thread, focusRequester, authorLabel, quoteState, editingState, attachmentUriState, attachmentMenuState)
        }.takeIf { canWrite }
        // An outgoing sticker, an outgoing message with an attachment, and any incoming message
        // all get null here.
        val onMessageEdit = remember(tap, draftState, msg, editingState, quoteState, attachmentUriState, attachmentMenuState, focusRequester) {
            EditMessageAction(tap, msg, focusRequester, draftState, editingState, quoteState, attachmentUriState, attachmentMenuState)
        }.takeIf { msg.outgoing && canWrite && msg.attachment == null && msg.sticker == null }
        val onMessageReact = remember(tap, reactToState, msg) { ReactAction(tap, msg, reactToState) }.takeIf { canWrite }
        // The swipe wrapper gets the reply action, which may be null, and supplies the modifier
        // the bubble must apply.
        SwipeToReply(onMessageReply, animationsEnabled) { modifier ->
            MessageBubble(
            message = msg,
            isGroup = isGroup,
            localOnly = isLocalOnly,
            peerNames = peerNames,
            formatter = formatter,
            vault = vault,
            onSaveAttachment = onSaveAttachment,
            voicePlaybackToggle = voicePlaybackToggle,
            onMessageCopy = onMessageCopy,
            onMessageReply = onMessageReply,
            onMessageEdit = onMessageEdit,
            onMessageReact = onMessageReact,
            onMessageDelete = { tap(); store.deleteMessage(thread.id, msg.id) },
            modifier = modifier,
        )
        }
    }
}
