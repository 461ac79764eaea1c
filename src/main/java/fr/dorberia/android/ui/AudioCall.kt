/*
 * Renders the call controls: two icon buttons that start audio or video calls, and a dialog that
 * stays open while one DorberiaCall moves through its stages. The dialog reads all of its state
 * from the call object and reports user actions only through the callbacks it receives, so the
 * caller owns the call and must recompose with updated values. Camera access goes through a helper
 * that either runs the action at once or first asks the system for permission. The remote video
 * surface is handed out through setRemoteSurface and withdrawn as the SurfaceView's surface comes
 * and goes, while a coroutine keeps the elapsed timer ticking during an active call.
 */
package fr.dorberia.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import fr.dorberia.android.R
import fr.dorberia.android.core.DorberiaCall
import fr.dorberia.android.core.CallStage
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * The tint follows enabled, so a disabled button both ignores taps and looks muted.
 */
@Composable
fun AudioCallButton(onClick: () -> Unit, enabled: Boolean) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(
            painter = painterResource(R.drawable.ic_phone),
            contentDescription = stringResource(R.string.start_audio_call),
            tint = if (enabled) amber else muted,
        )
    }
}

/**
 * Same as the audio button except for the video icon and label, with the same tint rule.
 */
@Composable
fun VideoCallButton(onClick: () -> Unit, enabled: Boolean) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(
            painter = painterResource(R.drawable.ic_video),
            contentDescription = stringResource(R.string.start_video_call),
            tint = if (enabled) amber else muted,
        )
    }
}

/**
 * Returns an action lambda: if CAMERA is already granted it calls start right away, otherwise it
 * launches the system request and the result callback calls start or denied.
 */
@Composable
private fun rememberCallCameraPermission(
    start: () -> Unit,
    denied: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // The launcher's result callback is registered once, so it reads these delegates to reach the
    // latest start and denied rather than the lambdas from the first composition.
    val currentStart by rememberUpdatedState(start)
    val currentDenied by rememberUpdatedState(denied)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) currentStart() else currentDenied()
    }
    // Permission is checked when the lambda runs, not at composition, so a grant made elsewhere in
    // the meantime skips the request.
    return {
        if (
            context.checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            currentStart()
        } else {
            launcher.launch(Manifest.permission.CAMERA)
        }
    }
}

/**
 * Shows remote video on a SurfaceView and hands its Surface to setSurface while it exists, passing
 * null when it is destroyed or released so the receiver is not left holding a dead surface.
 */
@Composable
private fun RemoteVideo(
    setSurface: (Surface?) -> Unit,
    remoteVideo: Boolean,
) {
    // The factory runs only once, so the SurfaceHolder callback goes through this delegate, which
    // lets a new setSurface take effect on later recompositions.
    val currentSetSurface by rememberUpdatedState(setSurface)
    // aspectRatio 0.75 gives a 3:4 portrait box; on a wide screen the 230dp height cap wins, e.g.
    // 230dp tall yields about 172.5dp wide.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 230.dp)
            .aspectRatio(0.75f)
            .background(Color.Black),
    ) {
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    holder.addCallback(
                        object : SurfaceHolder.Callback {
                            override fun surfaceCreated(holder: SurfaceHolder) {
                                currentSetSurface(holder.surface)
                            }
                            // The Surface handed out in surfaceCreated is not re-sent on size or
                            // format changes.
                            override fun surfaceChanged(
                                holder: SurfaceHolder,
                                format: Int,
                                width: Int,
                                height: Int,
                            ) = Unit
                            override fun surfaceDestroyed(holder: SurfaceHolder) {
                                currentSetSurface(null)
                            }
                        },
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            // Detach the remote surface once the view leaves the composition.
            onRelease = { currentSetSurface(null) },
        )
        // When the remote camera is off, an opaque overlay covers the view, but the surface stays
        // attached so video can show again without rebuilding it.
        if (!remoteVideo) {
            Box(
                Modifier
                    .matchParentSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.remote_camera_off), color = muted)
            }
        }
    }
}

@Composable
fun AudioCallDialog(
    call: DorberiaCall,
    accept: () -> Unit,
    hangUp: () -> Unit,
    toggleMute: () -> Unit,
    toggleSpeaker: () -> Unit,
    toggleCamera: () -> Unit,
    setRemoteSurface: (Surface?) -> Unit,
) {
    val haptic = haptic()
    // Saved across recreation and keyed on the call id, so rotation does not reset the timer; 0
    // means the call has not yet gone active.
    val startedAt = rememberSaveable(call.id) { mutableLongStateOf(0L) }
    // Not saved because it is always recomputed from startedAt.
    val elapsed = remember(call.id) { mutableIntStateOf(0) }
    // Both denial flags reset when a different call id arrives.
    val permissionDenied = remember(call.id) { mutableStateOf(false) }
    val cameraDenied = remember(call.id) { mutableStateOf(false) }
    // Answering goes through this helper; its denial lambda sets permissionDenied, which shows the
    // microphone message below.
    val answer = rememberVoicePermission(accept) {
        permissionDenied.value = true
    }
    val requestCamera = rememberCallCameraPermission(
        start = {
            cameraDenied.value = false
            toggleCamera()
        },
        denied = { cameraDenied.value = true },
    )
    // Saveable so that the automatic camera prompt happens at most once per call, even after
    // rotation.
    val autoCameraHandled = rememberSaveable(call.id) { mutableStateOf(false) }

    // This restarts each time videoReady changes. The first time it is true, the camera is
    // requested unless it is already on, and later changes are ignored because of the flag.
    LaunchedEffect(call.videoReady) {
        if (call.videoReady && !autoCameraHandled.value) {
            autoCameraHandled.value = true
            if (!call.cameraEnabled) {
                requestCamera()
            }
        }
    }

    // Keyed on id and stage, so leaving ACTIVE cancels the loop. Returning to ACTIVE keeps the old
    // startedAt, so the timer continues from the original start. With a start at 10000 ms and now
    // at 75400 ms, the value is 65 s.
    LaunchedEffect(call.id, call.stage) {
        if (call.stage != CallStage.ACTIVE) return@LaunchedEffect
        if (startedAt.longValue == 0L) startedAt.longValue = SystemClock.elapsedRealtime()
        // The loop ticks every 500 ms, so the shown second lags the real one by at most half a
        // second.
        while (true) {
            elapsed.intValue =
                ((SystemClock.elapsedRealtime() - startedAt.longValue) / 1000L).toInt()
            delay(500L)
        }
    }

    // There is no else branch, so this when must cover every CallStage to compile.
    val status = when (call.stage) {
        CallStage.INCOMING -> if (call.videoRequested) R.string.incoming_video_call else R.string.incoming_audio_call
        CallStage.OUTGOING -> R.string.ringing
        CallStage.CONNECTING -> R.string.connecting_call
        CallStage.ACTIVE -> if (call.videoRequested) R.string.video_call_active else R.string.audio_call_active
    }

    // The empty onDismissRequest and the disabled back and outside dismissal mean only the buttons
    // act, and the caller must stop showing the dialog.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            if (call.stage == CallStage.INCOMING) {
                Button(
                    onClick = {
                        haptic()
                        answer()
                    },
                ) {
                    Text(
                        stringResource(
                            if (call.videoRequested) R.string.answer_video_call else R.string.answer_call,
                        ),
                    )
                }
            } else {
                // In every stage other than INCOMING, the only action is hanging up.
                Button(onClick = { haptic(); hangUp() }) { Text(stringResource(R.string.hang_up)) }
            }
        },
        dismissButton = {
            if (call.stage == CallStage.INCOMING) {
                TextButton(onClick = { haptic(); hangUp() }) {
                    Text(stringResource(R.string.decline_call))
                }
            }
        },
        icon = {
            Icon(
                painter = painterResource(if (call.videoRequested) R.drawable.ic_video else R.drawable.ic_phone),
                contentDescription = null,
                tint = amber,
            )
        },
        title = { Text(call.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(status),
                        color = muted,
                        modifier = Modifier.weight(1f),
                    )
                    if (call.stage == CallStage.ACTIVE) {
                        // Minutes are not capped at 59, so 3725 s shows as 62:05. Locale.ROOT
                        // keeps the digits ASCII.
                        Text(
                            "%02d:%02d".format(Locale.ROOT, elapsed.intValue / 60, elapsed.intValue % 60),
                            color = amber,
                        )
                    }
                }
                if (permissionDenied.value) {
                    Text(stringResource(R.string.microphone_required), color = amber)
                }
                // Remote video appears only once the call is active and video is ready. The camera
                // warning sits here because the camera chip exists only in the same case.
                if (call.stage == CallStage.ACTIVE && call.videoReady) {
                    RemoteVideo(setRemoteSurface, call.remoteVideo)
                    if (cameraDenied.value) {
                        Text(stringResource(R.string.camera_required), color = amber)
                    }
                }
                if (call.stage == CallStage.ACTIVE) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(
                            selected = call.muted,
                            onClick = { haptic(); toggleMute() },
                            label = { Text(stringResource(R.string.call_mute)) },
                        )
                        FilterChip(
                            selected = call.speaker,
                            onClick = { haptic(); toggleSpeaker() },
                            label = { Text(stringResource(R.string.call_speaker)) },
                        )
                        if (call.videoReady) {
                            // Turning the camera off toggles it directly. Turning it on goes
                            // through the permission helper, which clears cameraDenied and toggles
                            // only after a grant.
                            FilterChip(
                                selected = call.cameraEnabled,
                                onClick = {
                                    haptic()
                                    if (call.cameraEnabled) {
                                        toggleCamera()
                                    } else {
                                        requestCamera()
                                    }
                                },
                                label = {
                                    Text(stringResource(R.string.call_camera))
                                },
                            )
                        }
                    }
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}
