/*
 * Builds the Drive backup settings screen, where the user can switch daily backup on or off, start
 * a backup now, view the recovery code and restore from a typed recovery code. Each action that
 * needs Drive access goes through beginAction. It records the action in pending and asks
 * backup.authorize. If the result needs user resolution, it launches that intent through the
 * launcher; the launcher callback then passes the returned data to resolveAuthorization. Otherwise
 * completeAction runs the action directly. Any code returned by the backup lands in generatedCode,
 * which opens a dialog. The status reported by backup.state is mapped to a message by statusText.
 */
package fr.dorberia.android.ui

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.auth.api.identity.AuthorizationResult
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.DriveConversationBackup
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * When canBackUpNow is false, the manual backup button is hidden, but enabling, restoring and
 * showing the code stay available. back is only handed to PageHeader.
 */
@Composable
fun BackupSettingsScreen(
    store: DorberiaStore,
    canBackUpNow: Boolean = true,
    back: () -> Unit,
) {
    val context = LocalContext.current
    // The first configured locale, used only to format the last-backup time.
    val locale = LocalConfiguration.current.locales[0]
    val backup = store.driveBackup
    // Recomposes whenever the backup publishes a new state, and collects only while the lifecycle
    // is at least started.
    val state by backup.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Holds the action that is waiting for authorization or still running. The launcher callback
    // reads it to know which action to resume after the authorization activity returns.
    val pending = remember { mutableStateOf<DriveAction?>(null) }
    // A non-null value opens the code dialog, and setting it back to null closes it.
    val generatedCode = remember { mutableStateOf<String?>(null) }
    val showRestore = remember { mutableStateOf(false) }
    val recoveryCode = remember { mutableStateOf("") }
    // pending is set synchronously in beginAction, before the backup itself reports busy.
    // Combining the two flags disables every control from the first tap, so a second action cannot
    // start in that gap.
    val busy = state.busy || pending.value != null

    // Keyed on the backup instance, so refresh runs once on entering composition and again only if
    // store.driveBackup yields a different object.
    LaunchedEffect(backup) {
        backup.refresh()
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        val action = pending.value ?: return@rememberLauncherForActivityResult
        val data = result.data
        // Only an OK result with intent data resumes the action. A cancelled or empty result just
        // clears pending, which re-enables the controls without setting any status.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            scope.launch { resolveAuthorization(action, backup, context, data, store, generatedCode, pending) }
        } else {
            pending.value = null
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        PageHeader(stringResource(R.string.drive_backup_title), back)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionTitle(stringResource(R.string.drive_backup_provider))
            Panel {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.drive_backup_daily),
                        modifier = Modifier.weight(1f),
                    )
                    // Turning the switch on goes through authorization like the other actions.
                    // Turning it off calls disableBackup directly and never sets pending, so
                    // during a disable only state.busy can disable the controls.
                    Switch(
                        checked = state.enabled,
                        onCheckedChange = { enabled ->
                            if (enabled) {
                                beginAction(
                                    busy,
                                    scope,
                                    pending,
                                    backup,
                                    context,
                                    launcher,
                                    store,
                                    generatedCode,
                                    DriveAction(DriveConversationBackup.Action.ENABLE),
                                )
                            } else {
                                scope.launch { disableBackup(backup) }
                            }
                        },
                        enabled = !busy,
                    )
                }
                Text(
                    stringResource(R.string.drive_backup_details),
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
                // Shown only when a last backup time exists. Date(time) reads the value as epoch
                // milliseconds, formatted with a medium date and a short time in the current
                // locale.
                state.lastBackup?.let { time ->
                    val moment = DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.SHORT,
                        locale,
                    ).format(Date(time))
                    Text(stringResource(R.string.drive_backup_last, moment), color = muted)
                }

                if (canBackUpNow) {
                    Button(
                        onClick = {
                            beginAction(
                                busy,
                                scope,
                                pending,
                                backup,
                                context,
                                launcher,
                                store,
                                generatedCode,
                                DriveAction(DriveConversationBackup.Action.BACKUP),
                            )
                        },
                        enabled = !busy,
                    ) {
                        Text(stringResource(R.string.drive_backup_now))
                    }
                }

                // Offered only when the backup reports a stored recovery code. generatedCode is
                // handed over so any code obtained can open the code dialog.
                if (state.hasRecoveryCode) {
                    TextButton(
                        onClick = { scope.launch { refreshRecoveryCode(backup, generatedCode) } },
                        enabled = !busy,
                    ) {
                        Text(stringResource(R.string.drive_backup_show_code))
                    }
                }
            }

            SectionTitle(stringResource(R.string.drive_backup_restore))
            Panel {
                Text(
                    stringResource(R.string.drive_backup_restore_details),
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
                Button(onClick = { showRestore.value = true }, enabled = !busy) {
                    Text(stringResource(R.string.drive_backup_restore))
                }
            }

            // Shown for both a local pending action and a busy state reported by the backup.
            if (busy) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.drive_backup_working))
                }
            }

            // Nothing is shown while the status is null.
            state.status?.let { status ->
                Text(stringResource(statusText(status)), color = amber)
            }
        }
    }

    // Confirming builds the RESTORE action with the typed code before the field is cleared, so
    // clearing does not affect the request. The dialog closes and the field empties even when
    // beginAction returns early because an action is already running.
    if (showRestore.value) {
        // Edits that would make the text longer than 95 characters are discarded, so the field
        // keeps its previous value. SecureOn marks the dialog window secure, which blocks
        // screenshots and screen recording while the code is typed.
        AlertDialog(
            onDismissRequest = {
                showRestore.value = false
                recoveryCode.value = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        beginAction(
                            busy,
                            scope,
                            pending,
                            backup,
                            context,
                            launcher,
                            store,
                            generatedCode,
                            DriveAction(
                                DriveConversationBackup.Action.RESTORE,
                                recoveryCode.value,
                            ),
                        )
                        showRestore.value = false
                        recoveryCode.value = ""
                    },
                    // Only a code of exactly 64 characters, ignoring whitespace, can be submitted.
                    enabled = recoveryCode.value.filterNot { it.isWhitespace() }.length == 64,
                ) {
                    Text(stringResource(R.string.drive_backup_restore))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showRestore.value = false
                        recoveryCode.value = ""
                    },
                ) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.drive_backup_restore)) },
            text = {
                OutlinedTextField(
                    value = recoveryCode.value,
                    onValueChange = { next ->
                        if (next.length <= 95) recoveryCode.value = next
                    },
                    label = { Text(stringResource(R.string.drive_backup_code)) },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                    ),
                )
            },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
        )
    }

    // Displays the code returned by an action or by the show-code button, in monospace. Both
    // dismissal paths set generatedCode to null, which removes the dialog on the next composition.
    generatedCode.value?.let { code ->
        AlertDialog(
            onDismissRequest = { generatedCode.value = null },
            confirmButton = {
                TextButton(onClick = { generatedCode.value = null }) {
                    Text(stringResource(R.string.drive_backup_code_done))
                }
            },
            title = { Text(stringResource(R.string.drive_backup_code)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(stringResource(R.string.drive_backup_code_details))
                    Text(code, color = amber, fontFamily = FontFamily.Monospace)
                }
            },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
        )
    }
}

/**
 * Starts an action only when nothing else is running. pending stays set across the whole
 * authorization round trip and is cleared by completeAction, by the launcher callback on failure,
 * or by the error branch here.
 */
private fun beginAction(
    busy: Boolean,
    scope: CoroutineScope,
    pending: MutableState<DriveAction?>,
    backup: DriveConversationBackup,
    context: Context,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    store: DorberiaStore,
    generatedCode: MutableState<String?>,
    action: DriveAction,
) {
    // busy was captured at composition time. Together with pending being set right after this
    // check, it stops a repeated tap from launching a second authorization.
    if (busy) return
    pending.value = action
    scope.launch {
        try {
            val result = backup.authorize(context)
            val pendingIntent = result.pendingIntent
            // The launcher is used only when a resolution is needed and its intent is present. In
            // that case pending is deliberately left set, so the callback can find the action.
            if (result.hasResolution() && pendingIntent != null) {
                launcher.launch(IntentSenderRequest.Builder(pendingIntent).build())
            } else {
                // Authorization was already granted, so the action runs at once with this result.
                completeAction(backup, store, generatedCode, pending, action, result)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other failure clears pending so the controls come back, and lets the backup
            // record an authorization issue, which surfaces through its state.
            pending.value = null
            backup.authorizationIssue()
        }
    }
}

/**
 * Runs the action with the granted authorization and passes along the restore code, if any.
 * Whatever perform returns replaces generatedCode, so a null result leaves no code dialog open.
 */
internal suspend fun completeAction(
    backup: DriveConversationBackup,
    store: DorberiaStore,
    generatedCode: MutableState<String?>,
    pending: MutableState<DriveAction?>,
    action: DriveAction,
    result: AuthorizationResult,
) {
    try {
        generatedCode.value = backup.perform(action.action, result, store, action.code)
    } finally {
        pending.value = null
    }
}

/**
 * Maps every backup status to its message. Because the when has no else branch, adding a status
 * constant fails compilation until a message is chosen here.
 */
private fun statusText(status: DriveConversationBackup.Status): Int = when (status) {
    DriveConversationBackup.Status.BACKED_UP -> R.string.drive_backup_completed
    DriveConversationBackup.Status.RESTORED -> R.string.drive_backup_restored
    DriveConversationBackup.Status.EMPTY -> R.string.drive_backup_empty
    DriveConversationBackup.Status.AUTHORIZE -> R.string.drive_backup_auth
    DriveConversationBackup.Status.ACCOUNT -> R.string.drive_backup_account
    DriveConversationBackup.Status.MISSING -> R.string.drive_backup_missing
    DriveConversationBackup.Status.CODE -> R.string.drive_backup_invalid_code
    DriveConversationBackup.Status.ARCHIVE -> R.string.drive_backup_invalid_archive
    DriveConversationBackup.Status.SIZE -> R.string.drive_backup_size
    DriveConversationBackup.Status.UNAVAILABLE -> R.string.drive_backup_unavailable
}
