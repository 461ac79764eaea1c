package fr.dorberia.android.ui

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DorberiaThread
import java.util.concurrent.CancellationException

// Import → send pending attachment work.
// The importing flag is always cleared, even if import or send throws.
suspend fun importAttachmentTask(
    store: DorberiaStore,
    file: Uri,
    thread: DorberiaThread,
    clean: String,
    snackbar: SnackbarHostState,
    fileError: String,
    attachmentUri: MutableState<Uri?>,
    draft: MutableState<String>,
    importing: MutableState<Boolean>,
) {
    try {
        // If import throws, nothing is sent and the draft and attachment stay set, so the user can
        // retry.
        val ref = store.importAttachment(file)
        // An empty caption is sent as no caption.
        store.sendAttachment(thread.id, clean.ifEmpty { null }, ref)
        // These are cleared only after send returns; a failed send leaves them in place as well.
        attachmentUri.value = null
        draft.value = ""
    } catch (e: CancellationException) {
        // Cancellation must propagate, not be reported as a file error.
        throw e
    } catch (e: Exception) {
        showFileError(snackbar, fileError)
    } finally {
        importing.value = false
    }
}
