package fr.dorberia.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R

/**
 * Every lambda here captures nothing, so one shared instance serves every use. Passing the same
 * object each time keeps the argument equal across recompositions, which lets the receiving
 * composable skip.
 */
internal object ProfileLambdas {
    internal val `lambda$-1452187981`: @Composable ColumnScope.() -> Unit = {
        BackgroundDeliveryOptions()
    }

    internal val `lambda$-1688627073`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.drive_backup_onboarding))
    }

    internal val `lambda$129473960`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.device_onboarding))
    }

    internal val `lambda$-672603043`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save_nickname))
    }

    internal val `lambda$-292366414`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.device_title))
    }

    /**
     * Same body as lambda$-1452187981, but a separate instance, so the two never compare equal by
     * identity.
     */
    internal val `lambda$-1743087076`: @Composable ColumnScope.() -> Unit = {
        BackgroundDeliveryOptions()
    }

    internal val `lambda$-315937245`: @Composable ColumnScope.() -> Unit = {
        PushAlertOptions()
    }

    internal val `lambda$730236695`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.drive_backup_open))
    }

    internal val `lambda$-2029333931`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.report_abuse))
    }

    internal val `lambda$-363297117`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.battery_settings))
    }

    internal val `lambda$-1097265840`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.alerts_permission))
    }

    /**
     * These take no receiver scope, so they fit slots typed as a plain composable lambda rather
     * than RowScope or ColumnScope content.
     */
    internal val `lambda$1701835119`: @Composable () -> Unit = {
        Text(stringResource(R.string.nickname))
    }

    internal val `lambda$1761055856`: @Composable () -> Unit = {
        Text(stringResource(R.string.your_nickname))
    }

    internal val `lambda$529713858`: @Composable () -> Unit = {
        Text(stringResource(R.string.nickname_limit))
    }

    internal val `lambda$-583276168`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }
}
