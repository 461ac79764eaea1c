package fr.dorberia.android.ui

import androidx.compose.material3.SnackbarDuration
import java.util.concurrent.CancellationException

/**
 * Failures are shown as a snackbar instead of being thrown to the caller.
 */
suspend fun saveDocumentAttachment(
    store: fr.dorberia.android.core.DorberiaStore,
    ref: fr.dorberia.android.core.AttachmentRef,
    uri: android.net.Uri,
    snackbar: androidx.compose.material3.SnackbarHostState,
    saved: String,
    fileError: String,
) {
    try {
        store.exportAttachment(ref, uri)
        snackbar.showSnackbar(saved, duration = SnackbarDuration.Short)
    } catch (cancellation: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of showing the file error.
        throw cancellation
    } catch (_: Exception) {
        snackbar.showSnackbar(fileError)
    }
}
