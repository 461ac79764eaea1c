/*
 * Holds composable content lambdas as properties of one singleton object, so callers can pass them
 * as slot content. Lambdas with a RowScope receiver each show one string resource in a Text.
 * Lambdas with a ColumnScope receiver show an options composable. Receiverless ones fit slots that
 * expect a plain composable lambda.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R

/**
 * Each val is created once, when the object is first accessed. Every read of a property therefore
 * returns the same lambda instance, so repeated passes give Compose an equal argument.
 */
internal object ProfileLambdas {
    internal val backgroundDeliveryPanel: @Composable ColumnScope.() -> Unit = {
        BackgroundDeliveryOptions()
    }

    internal val driveBackupOnboardingLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.drive_backup_onboarding))
    }

    internal val deviceOnboardingLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.device_onboarding))
    }

    internal val saveNicknameLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_nickname))
    }

    internal val deviceTitleLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.device_title))
    }

    /**
     * Same body as backgroundDeliveryPanel, but a separate instance, so the two never compare equal by
     * identity.
     */
    internal val secondBackgroundDeliveryPanel: @Composable ColumnScope.() -> Unit = {
        BackgroundDeliveryOptions()
    }

    /**
     * Column-scoped like the background delivery panels, but this one shows PushAlertOptions
     * instead.
     */
    internal val pushAlertPanel: @Composable ColumnScope.() -> Unit = {
        PushAlertOptions()
    }

    internal val driveBackupOpenLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.drive_backup_open))
    }

    internal val reportAbuseLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.report_abuse))
    }

    internal val batterySettingsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.battery_settings))
    }

    internal val alertsPermissionLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.alerts_permission))
    }

    /**
     * These three take no receiver, unlike the RowScope labels, so a RowScope-typed parameter
     * cannot accept them.
     */
    internal val nicknameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.nickname))
    }

    internal val nicknamePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.your_nickname))
    }

    internal val nicknameLimitText: @Composable () -> Unit = {
        Text(stringResource(R.string.nickname_limit))
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }
}
