package fr.dorberia.android.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

// Surface the transient "copied" confirmation (short, auto-dismiss).
suspend fun showCopiedSnackbar(snackbar: SnackbarHostState, copied: String) {
    // This suspends until dismissed, and Short lets that happen without user action.
    snackbar.showSnackbar(copied, duration = SnackbarDuration.Short)
}
