/*
 * Fetches the backup's recovery code and stores the result in the given Compose state.
 */
package fr.dorberia.android.ui

import androidx.compose.runtime.MutableState
import fr.dorberia.android.core.DriveConversationBackup

internal suspend fun refreshRecoveryCode(backup: DriveConversationBackup, state: MutableState<String?>) {
    state.value = backup.showRecoveryCode()
}
