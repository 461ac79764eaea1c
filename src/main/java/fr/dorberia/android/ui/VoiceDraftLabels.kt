/*
 * Holds reusable composable label lambdas, each rendering one localized string resource as Text,
 * so callers can pass them straight into slot parameters.
 */
package fr.dorberia.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import fr.dorberia.android.R

/**
 * The RowScope receiver lets these labels fit slots typed as row content, such as Material button
 * content, even though the scope itself goes unused.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

internal val pauseMediaLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pause_media))
}

internal val resumeVoiceOutlinedLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.resume_voice))
}

internal val resumeVoiceOutlinedAltLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.resume_voice))
}

internal val sendLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.send))
}

/**
 * These two take no receiver, so they fit plain composable slots rather than row slots.
 */
internal val discardVoiceTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.voice_discard_title))
}

internal val discardVoiceMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.voice_discard_message))
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete))
}

internal val keepRecordingLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.keep_recording))
}
