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
internal val `lambda-1_DriveBackupSettings`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.drive_backup_now)) }

internal val `lambda-2_DriveBackupSettings`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.drive_backup_show_code)) }

internal val `lambda-3_DriveBackupSettings`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.drive_backup_restore)) }

/**
 * Shows the same label as the lambda above but is a separate instance.
 */
internal val `lambda-4_DriveBackupSettings`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.drive_backup_restore)) }

internal val `lambda-5_DriveBackupSettings`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.cancel)) }

internal val `lambda-6_DriveBackupSettings`: @Composable (() -> Unit) = { Text(stringResource(R.string.drive_backup_restore)) }

internal val `lambda-7_DriveBackupSettings`: @Composable (() -> Unit) = { Text(stringResource(R.string.drive_backup_code)) }

internal val `lambda-8_DriveBackupSettings`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.drive_backup_code_done)) }

internal val `lambda-9_DriveBackupSettings`: @Composable () -> Unit = { Text(stringResource(R.string.drive_backup_code)) }
