package fr.dorberia.android.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R
import fr.dorberia.android.core.AttachmentRef
import kotlinx.coroutines.launch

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
    private val saveDocumentLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    private val fileErrorText: String,
    private val playingState: androidx.compose.runtime.MutableState<String?>,
    private val context: android.content.Context,
    private val copiedText: String,
    private val quoteState: androidx.compose.runtime.MutableState<fr.dorberia.android.ui.QuotePreview?>,
    private val editingState: androidx.compose.runtime.MutableState<fr.dorberia.android.core.DorberiaMessage?>,
    private val attachmentUriState: androidx.compose.runtime.MutableState<String?>,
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
            {
                    ref: AttachmentRef,
                ->
                tap()
                // Set before launching so the document result can tell which attachment to export.
                // It is cleared if no picker exists, because no result will arrive.
                savingState.value = ref
                try {
                    saveDocumentLauncher.launch(ref.displayName())
                } catch (_: ActivityNotFoundException) {
                    savingState.value = null
                    coroutineScope.launch { snackbarHostState.showSnackbar(fileErrorText) }
                }
                // Forces the lambda to return Unit rather than the value of the try expression.
                Unit
            }
        }
        val voicePlaybackToggle = remember(playingState) {
            {
                    voicePath: String,
                ->
                playingState.value = if (playingState.value == voicePath) null else voicePath
            }
        }
        // Keyed on msg so a recycled row copies the current message body, not a stale one.
        val onMessageCopy = remember(tap, context, messageLabel, msg, coroutineScope, snackbarHostState, copiedText) {
            {
                tap()
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // If the clipboard service is null nothing is copied, but the confirmation still
                // shows.
                clipboard?.setPrimaryClip(ClipData.newPlainText(messageLabel, msg.body))
                coroutineScope.launch { snackbarHostState.showSnackbar(copiedText, duration = androidx.compose.material3.SnackbarDuration.Short) }
                Unit
            }
        }
        // Reply and react need write access; editing only applies to plain outgoing text.
        val onMessageReply = remember(tap, msg, voiceSession, thread, focusRequester, authorLabel, quoteState, editingState, attachmentUriState, attachmentMenuState) {
            {
                tap()
                // Recording and playback for this conversation stop before the composer switches
                // to a reply.
                voiceSession.cancelRecording()
                voiceSession.stopForPeer(thread.conversationId)
                quoteState.value = QuotePreview(
                    id = msg.id,
                    author = authorLabel,
                    body = msg.body,
                    conversationId = thread.conversationId,
                )
                // Reply and edit exclude each other, so a reply drops any edit and any pending
                // attachment.
                editingState.value = null
                attachmentUriState.value = null
                attachmentMenuState.value = false
                focusRequester.requestFocus()
            }
        }.takeIf { canWrite }
        val onMessageEdit = remember(tap, draftState, msg, editingState, quoteState, attachmentUriState, attachmentMenuState, focusRequester) {
            {
                tap()
                editingState.value = msg
                quoteState.value = null
                attachmentUriState.value = null
                attachmentMenuState.value = false
                // The unsent draft is overwritten with the message body.
                draftState.value = msg.body
                focusRequester.requestFocus()
            }
        }.takeIf { msg.outgoing && canWrite && msg.attachment == null && msg.sticker == null }
        val onMessageReact = remember(tap, reactToState, msg) {
            {
                tap()
                reactToState.value = msg
            }
        }.takeIf { canWrite }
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
            animationsEnabled = animationsEnabled,
        )
    }
}
