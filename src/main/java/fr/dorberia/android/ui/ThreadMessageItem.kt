package fr.dorberia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R

/**
 * Renders one row of a thread; every row writes into the same shared composer and playback state
 * passed in here.
 */
class ThreadMessageItem(
    private val items: List<fr.dorberia.android.core.DorberiaMessage>,
    private val messageLabel: String,
    private val thread: fr.dorberia.android.core.DorberiaThread,
    private val peerNames: Map<String, String>,
    private val formatter: java.time.format.DateTimeFormatter,
    private val store: fr.dorberia.android.core.DorberiaStore,
    private val savingState: androidx.compose.runtime.MutableState<fr.dorberia.android.core.AttachmentRef?>,
    private val tap: () -> Unit,
    private val saveDocumentLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val fileErrorText: String,
    private val playingState: androidx.compose.runtime.MutableState<fr.dorberia.android.core.AttachmentRef?>,
    private val context: android.content.Context,
    private val copiedText: String,
    private val quoteState: androidx.compose.runtime.MutableState<String?>,
    private val editingState: androidx.compose.runtime.MutableState<String?>,
    private val attachmentUriState: androidx.compose.runtime.MutableState<android.net.Uri?>,
    private val attachmentMenuState: androidx.compose.runtime.MutableState<Boolean>,
    private val voiceSession: fr.dorberia.android.ui.VoiceSession,
    private val focusRequester: androidx.compose.ui.focus.FocusRequester,
    private val draftState: androidx.compose.runtime.MutableState<String>,
    private val reactToState: androidx.compose.runtime.MutableState<fr.dorberia.android.core.DorberiaMessage?>,
    private val animationsEnabled: Boolean,
    private val canWrite: Boolean,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val msg = items[index]
        val stickerLabel = msg.sticker?.let { stickerTitle(it) }
        // The sticker title wins, then the voice-message label, then messageLabel. This label
        // becomes the quote author on reply.
        val authorLabel = stickerLabel
            ?: (if (msg.voiceDuration != null) stringResource(R.string.voice_message) else messageLabel)
        val isGroup = thread.isGroup
        val isLocalOnly = thread.localOnly
        val vault = store.attachmentVault
        val onSaveAttachment = remember(savingState, tap, saveDocumentLauncher, coroutineScope, snackbarHostState, fileErrorText) {
            SaveAttachmentAction(tap, saveDocumentLauncher, coroutineScope, savingState, snackbarHostState, fileErrorText)
        }
        val voicePlaybackToggle = remember(playingState) { VoicePlaybackToggle(playingState) }
        // Keyed on msg so a recycled row copies the current message body, not a stale one.
        val onMessageCopy = remember(tap, context, messageLabel, msg, coroutineScope, snackbarHostState, copiedText) {
            CopyMessageAction(tap, context, messageLabel, msg, coroutineScope, snackbarHostState, copiedText)
        }
        // Reply and react need write access; editing only applies to plain outgoing text.
        val onMessageReply = remember(tap, msg, voiceSession, thread, focusRequester, authorLabel, quoteState, editingState, attachmentUriState, attachmentMenuState) {
            ReplyAction(tap, msg, voiceSession, thread, focusRequester, authorLabel, quoteState, editingState, attachmentUriState, attachmentMenuState)
        }.takeIf { canWrite }
        val onMessageEdit = remember(tap, draftState, msg, editingState, quoteState, attachmentUriState, attachmentMenuState, focusRequester) {
            EditMessageAction(tap, msg, focusRequester, draftState, editingState, quoteState, attachmentUriState, attachmentMenuState)
        }.takeIf { msg.outgoing && canWrite && msg.attachment == null && msg.sticker == null }
        val onMessageReact = remember(tap, reactToState, msg) { ReactAction(tap, msg, reactToState) }.takeIf { canWrite }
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
