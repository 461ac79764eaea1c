/*
 * Shows the microphone-permission text in a snackbar and suspends until it is dismissed.
 */
package fr.dorberia.android.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showStartCallPermissionSnackbar(
    snackbar: SnackbarHostState,
    microphonePermission: String,
) {
    snackbar.showSnackbar(microphonePermission)
}
