/*
 * Provides shared composable lambdas that each draw one Text from a string resource. Those with a
 * RowScope receiver suit row-laid slots such as buttons, and the others suit slots with no
 * receiver.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import fr.dorberia.android.R

internal val acceptTermsLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.terms_accept)) }

internal val reportAbuseTitle: @Composable (() -> Unit) = { Text(stringResource(R.string.report_abuse)) }

/**
 * Same cancel label as the backup settings lambda, kept as its own instance here.
 */
internal val reportCancelLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.cancel)) }

internal val openEmailLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.report_open_email)) }
