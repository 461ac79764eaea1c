/*
 * Finishes a pending backup action after authorization returns. The backup resolves the returned
 * intent, and completeAction applies the result.
 */
package fr.dorberia.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DriveConversationBackup
import java.util.concurrent.CancellationException

internal suspend fun resolveAuthorization(request: DriveAction, backup: DriveConversationBackup, context: Context, intent: Intent, store: DorberiaStore, recoveryCode: MutableState<String?>, pending: MutableState<DriveAction?>) {
    try {
        completeAction(backup, store, recoveryCode, pending, request, backup.resolve(context, intent))
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // Any other failure drops the pending action and reports an authorization issue through
        // the backup.
        pending.value = null
        backup.authorizationIssue()
    }
}
