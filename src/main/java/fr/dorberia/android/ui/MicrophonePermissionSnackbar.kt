/*
 * Shows the given text as a snackbar, suspending until it is dismissed or acted on.
 */
package fr.dorberia.android.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMicrophonePermissionSnackbar(
    snackbar: SnackbarHostState,
    microphonePermission: String,
) {
    snackbar.showSnackbar(microphonePermission)
}
