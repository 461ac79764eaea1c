package fr.dorberia.android.ui

suspend fun showStartCallPermissionSnackbar(
    snackbar: androidx.compose.material3.SnackbarHostState,
    microphonePermission: String,
) {
    // Suspends until the snackbar is dismissed, so callers wait on it.
    snackbar.showSnackbar(microphonePermission)
}
