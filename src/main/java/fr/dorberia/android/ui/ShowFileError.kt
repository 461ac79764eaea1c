package fr.dorberia.android.ui

import androidx.compose.material3.SnackbarHostState

// Surface a transient snackbar for a failed file operation.
suspend fun showFileError(snackbar: SnackbarHostState, fileError: String) {
    // showSnackbar suspends until the snackbar is dismissed, so the caller resumes only then.
    snackbar.showSnackbar(fileError)
}
