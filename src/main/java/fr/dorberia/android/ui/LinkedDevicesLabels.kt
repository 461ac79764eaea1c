/*
 * Reusable Compose content lambdas, each rendering localized string resources as Text, so screens
 * can pass them straight into column, button and dialog slots.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R

/**
 * Emits two stacked Text items into the caller's column: a heading styled titleMedium, then an
 * info line coloured with muted.
 */
internal val deviceRemovedContent: @Composable (ColumnScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_removed), style = MaterialTheme.typography.titleMedium) ; Text(text = stringResource(R.string.device_removed_info), color = muted) }

/**
 * The RowScope receiver matches the content slot of row-based button layouts, so these labels can
 * be handed over without wrapping.
 */
internal val removeButtonLabel: @Composable (RowScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_remove)) }

internal val confirmButtonLabel: @Composable (RowScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_confirm)) }

internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_cancel)) }

/**
 * Renders the same device_cancel string as cancelButtonLabel, so all cancel labels show identical
 * text.
 */
internal val secondCancelButtonLabel: @Composable (RowScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_cancel)) }

internal val thirdCancelButtonLabel: @Composable (RowScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_cancel)) }

internal val createButtonLabel: @Composable (RowScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_create)) }

/**
 * Has no receiver, so it fits title and text slots that take a plain composable.
 */
internal val removeDialogTitle: @Composable (() -> Unit) = @Composable { -> Text(text = stringResource(R.string.device_remove)) }

internal val removeDialogText: @Composable (() -> Unit) = @Composable { -> Text(text = stringResource(R.string.device_remove_info)) }

/**
 * Shows the same device_remove string as removeButtonLabel and removeDialogTitle.
 */
internal val removeDialogConfirmLabel: @Composable (RowScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_remove)) }

internal val removeDialogCancelLabel: @Composable (RowScope.() -> Unit) = { -> Text(text = stringResource(R.string.device_cancel)) }
