/*
 * Builds the Compose pieces for drafting a voice message: a microphone button, a panel showing
 * recorder state with a timer and controls, an audio permission gate, and a dialog confirming the
 * draft will be discarded. None of them hold recording state. They read a VoiceRecordingState and
 * report every user action through the callbacks they receive. The panel emits nothing for Idle,
 * so callers can place it unconditionally.
 */
package fr.dorberia.android.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import fr.dorberia.android.R
import fr.dorberia.android.core.VoiceLimitSeconds
import fr.dorberia.android.core.VoiceRecordingState
import java.util.Locale

@Composable
internal fun VoiceMicButton(
    start: () -> Unit,
    enabled: Boolean = true,
) {
    // When disabled, clicks are blocked and the icon tint switches from amber to muted.
    IconButton(
        onClick = start,
        enabled = enabled,
        modifier = Modifier.padding(bottom = 4.dp),
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_microphone),
            contentDescription = stringResource(R.string.start_voice),
            tint = if (enabled) amber else muted,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VoiceDraft(
    state: VoiceRecordingState,
    busy: Boolean,
    canSend: Boolean,
    recorderPause: () -> Unit,
    recorderResume: () -> Unit,
    recorderCancel: () -> Unit,
    recorderSend: () -> Unit,
) {
    // Idle has no draft to show, so the composable returns before emitting anything. Every other
    // state carries an elapsed seconds count, which drives the timer and the button rules below.
    val seconds = when (state) {
        is VoiceRecordingState.Recording -> state.seconds
        is VoiceRecordingState.Paused -> state.seconds
        is VoiceRecordingState.Failed -> state.seconds
        VoiceRecordingState.Idle -> return
    }
    // Paused picks one of two titles from its interrupted flag. The Idle branch cannot be reached
    // after the earlier return but keeps the when exhaustive.
    val title = when (state) {
        is VoiceRecordingState.Recording -> R.string.voice_recording
        is VoiceRecordingState.Paused -> if (state.interrupted) R.string.voice_interrupted else R.string.voice_paused
        is VoiceRecordingState.Failed -> R.string.voice_recording_failed
        VoiceRecordingState.Idle -> return
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        shape = card,
        color = ink,
        border = BorderStroke(1.dp, outline),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(title),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // From one hour up, an hours field is added and minutes wrap with % 60. For
                // example, 3725 gives 1:02:05 and 125 gives 02:05. Locale.ROOT keeps the digits
                // independent of the device locale.
                Text(
                    text = if (seconds >= 3600) {
                        String.format(
                            Locale.ROOT,
                            "%d:%02d:%02d",
                            seconds / 3600,
                            seconds / 60 % 60,
                            seconds % 60,
                        )
                    } else {
                        String.format(
                            Locale.ROOT,
                            "%02d:%02d",
                            seconds / 60,
                            seconds % 60,
                        )
                    },
                    color = amber,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is available in every shown state and is disabled only while busy.
                TextButton(
                    onClick = recorderCancel,
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.cancel))
                }
                // Exactly one middle button follows the state: pause while recording, resume while
                // paused, retry after a failure, and both of the last two call recorderResume.
                // Resume also needs canSend, a Paused state not marked finished, and fewer than
                // 7200 elapsed seconds. Retry drops only the finished check.
                when (state) {
                    is VoiceRecordingState.Recording -> OutlinedButton(
                        onClick = recorderPause,
                        enabled = !busy,
                    ) {
                        Text(stringResource(R.string.pause_media))
                    }
                    is VoiceRecordingState.Paused -> OutlinedButton(
                        onClick = recorderResume,
                        enabled = !busy && canSend && !state.finished && seconds < VoiceLimitSeconds,
                    ) {
                        Text(stringResource(R.string.resume_voice))
                    }
                    is VoiceRecordingState.Failed -> OutlinedButton(
                        onClick = recorderResume,
                        enabled = !busy && canSend && seconds < VoiceLimitSeconds,
                    ) {
                        Text(stringResource(R.string.resume_voice))
                    }
                    VoiceRecordingState.Idle -> Unit
                }
                // Send needs at least one recorded second, so a draft at 0 seconds can only be
                // cancelled.
                Button(
                    onClick = recorderSend,
                    enabled = !busy && canSend && seconds > 0,
                ) {
                    Text(stringResource(R.string.send))
                }
                // The spinner joins the row only while busy, beside the buttons that busy
                // disables.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(20.dp)
                            .padding(2.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun rememberVoicePermission(start: () -> Unit, denied: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // The launcher is registered during composition. Its result sends the system's answer to start
    // when granted and to denied otherwise.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (allowed) start() else denied()
    }
    // The returned callback is rebuilt whenever the context, start or launcher changes, so it
    // always calls the current start.
    return remember(context, start, launcher) {
        {
            // If the permission is already granted, start runs at once with no prompt. Otherwise
            // the request is launched and start only runs later, from the launcher's result.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                start()
            } else {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}

@Composable
internal fun VoiceDiscardConfirmation(
    cancel: () -> Unit,
    close: () -> Unit,
) {
    // The confirm button, labelled delete, calls cancel. The dismiss button and any dismiss
    // request both call close.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = cancel) { Text(stringResource(R.string.delete)) } },
        dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.voice_discard_title)) },
        text = { Text(stringResource(R.string.voice_discard_message)) },
    )
}
