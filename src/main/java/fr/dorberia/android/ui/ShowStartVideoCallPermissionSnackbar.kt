/*
 * Suspends while a snackbar shows the given microphone-permission text, the same as the voice-call
 * variant.
 */
package fr.dorberia.android.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showStartVideoCallPermissionSnackbar(
    snackbar: SnackbarHostState,
    microphonePermission: String,
) {
    snackbar.showSnackbar(microphonePermission)
}
