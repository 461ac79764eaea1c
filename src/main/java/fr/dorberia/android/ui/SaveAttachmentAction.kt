/*
 * Bundles the tap callback, document launcher, coroutine scope, saving state, snackbar and error
 * text into one object that can be passed wherever a function taking an attachment is expected.
 */
package fr.dorberia.android.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import fr.dorberia.android.core.AttachmentRef
import kotlinx.coroutines.CoroutineScope

// Save-attachment `(AttachmentRef) -> Unit` as a named class: forwards the
// attachment to saveAttachment with the captured screen state.
internal class SaveAttachmentAction(
    private val tap: () -> Unit,
    private val saveDocument: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scope: CoroutineScope,
    private val saving: MutableState<AttachmentRef?>,
    private val snackbar: SnackbarHostState,
    private val fileError: String,
) : (AttachmentRef) -> Unit {
    /**
     * Each call passes the captured values unchanged, with the tapped attachment last, so one
     * instance serves every attachment on the screen.
     */
    override fun invoke(attachment: AttachmentRef) =
        saveAttachment(tap, saveDocument, scope, saving, snackbar, fileError, attachment)
}
