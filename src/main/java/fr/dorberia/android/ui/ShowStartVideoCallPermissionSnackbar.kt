package fr.dorberia.android.ui

suspend fun showStartVideoCallPermissionSnackbar(
    snackbar: androidx.compose.material3.SnackbarHostState,
    microphonePermission: String,
) {
    // Takes the same microphone text as the audio call and suspends until dismissed.
    snackbar.showSnackbar(microphonePermission)
}
