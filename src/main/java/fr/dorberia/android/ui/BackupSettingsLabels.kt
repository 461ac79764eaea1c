/*
 * Holds top-level composable lambdas that each draw one Text with a localized label string. Being
 * top-level vals, each lambda is a single instance that every caller shares. Those with a RowScope
 * receiver fit slots that lay content out in a row, such as button content. The plain ones fit
 * slots with no receiver.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import fr.dorberia.android.R

/**
 * stringResource reads the string during composition, so the label follows the current locale and
 * configuration.
 */
internal val backupNowLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.drive_backup_now)) }

internal val showRecoveryCodeLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.drive_backup_show_code)) }

internal val restoreBackupLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.drive_backup_restore)) }

/**
 * Shows the same label as the lambda above but is a separate instance.
 */
internal val secondRestoreBackupLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.drive_backup_restore)) }

internal val cancelRestoreLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.cancel)) }

internal val restoreBackupTitle: @Composable (() -> Unit) = { Text(stringResource(R.string.drive_backup_restore)) }

internal val recoveryCodeFieldLabel: @Composable (() -> Unit) = { Text(stringResource(R.string.drive_backup_code)) }

internal val recoveryCodeDoneLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.drive_backup_code_done)) }

internal val recoveryCodeTitle: @Composable () -> Unit = { Text(stringResource(R.string.drive_backup_code)) }
