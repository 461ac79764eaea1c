/*
 * Copies a stored attachment to the given Uri and reports the result in a snackbar: a short
 * success message, or the error text if the export throws.
 */
package fr.dorberia.android.ui

import android.net.Uri
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.dorberia.android.core.AttachmentRef
import fr.dorberia.android.core.DorberiaStore
import java.util.concurrent.CancellationException

suspend fun saveDocumentAttachment(
    store: DorberiaStore,
    ref: AttachmentRef,
    uri: Uri,
    snackbar: SnackbarHostState,
    saved: String,
    fileError: String,
) {
    try {
        store.exportAttachment(ref, uri)
        snackbar.showSnackbar(saved, duration = SnackbarDuration.Short)
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancelling the coroutine stops the caller instead of showing the error
        // snackbar.
        throw cancellation
    } catch (_: Exception) {
        snackbar.showSnackbar(fileError)
    }
}
