package fr.dorberia.android.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import fr.dorberia.android.core.DorberiaMessage
import fr.dorberia.android.core.DorberiaThread

// Reply-to-message action `() -> Unit` as a named class: quotes the message
// (or its attachment name, or a fallback) and clears the other composer modes.
internal class ReplyAction(
    private val tap: () -> Unit,
    private val message: DorberiaMessage,
    private val voice: VoiceSession,
    private val thread: DorberiaThread,
    private val focusRequester: FocusRequester,
    private val replyFallback: String,
    private val quote: MutableState<String?>,
    private val editing: MutableState<String?>,
    private val attachmentUri: MutableState<Uri?>,
    private val attachmentMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tap()
        // Blank text falls back to the attachment name, then replyFallback; the result is capped,
        // so 600 characters keep the first 512.
        quote.value = (message.text.ifBlank {
            message.attachment?.name ?: replyFallback
        }).take(512)
        editing.value = null
        attachmentUri.value = null
        attachmentMenu.value = false
        // Focus is requested only when no voice session belongs to this thread.
        if (!voice.belongsTo(thread.id)) focusRequester.requestFocus()
    }
}
