package fr.dorberia.android.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import fr.dorberia.android.core.DorberiaMessage

// Edit-message action `() -> Unit` as a named class: loads the message into the
// composer and clears the other composer modes.
internal class EditMessageAction(
    private val tap: () -> Unit,
    private val message: DorberiaMessage,
    private val focusRequester: FocusRequester,
    private val draft: MutableState<String>,
    private val editing: MutableState<String?>,
    private val quote: MutableState<String?>,
    private val attachmentUri: MutableState<Uri?>,
    private val attachmentMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        tap()
        draft.value = message.text
        // This holds the message id rather than its text, so editing the draft leaves the target
        // unchanged.
        editing.value = message.id
        // Clearing these leaves editing as the only active composer mode.
        quote.value = null
        attachmentUri.value = null
        attachmentMenu.value = false
        focusRequester.requestFocus()
    }
}
