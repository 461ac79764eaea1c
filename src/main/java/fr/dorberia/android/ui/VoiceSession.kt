package fr.dorberia.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.VoiceRecordingState
import fr.dorberia.android.core.queueVoice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.dorberia.android.R

/** The thread a dictation belongs to. */
typealias DictationTarget = String

// Shared, single-flight microphone session. The owning thread and the recording
// status are supplied from outside, and UI feedback is injected through `report`,
// so the same session can be driven from several places.
class VoiceSession(
    private val store: DorberiaStore,
    private val owner: MutableState<String?>,
    private val statusSource: State<VoiceRecordingState>,
    private val scope: CoroutineScope,
    private val report: suspend (String) -> Unit,
    private val pendingMessage: String,
    private val queueError: String,
    private val startError: String,
) {
    val status: VoiceRecordingState
        get() = statusSource.value

    var busy by mutableStateOf(false)
        private set

    // A session that is not Idle, or has an in-flight operation against `store`,
    // belongs to the thread that owns it.
    fun belongsTo(thread: String): Boolean =
        owner.value == thread && (status != VoiceRecordingState.Idle || busy)

    // Starts recording for `thread`. A start for a different thread than the one
    // already recording or paused is refused via the injected feedback.
    fun start(thread: String) {
        if (busy || status is VoiceRecordingState.Recording) {
            // A repeated start from the owning thread is ignored silently.
            if (owner.value != thread) {
                scope.launch { report(pendingMessage) }
            }
            return
        }
        // A paused recording for another thread also blocks a new start.
        if (owner.value != null && owner.value != thread && status != VoiceRecordingState.Idle) {
            scope.launch { report(pendingMessage) }
            return
        }
        owner.value = thread
        perform(startError) { store.voiceRecorder.start() }
    }

    // Voluntary or involuntary (interrupted) pause. Also allowed while an
    // operation is in flight, so a pause right after a start is not dropped
    // before the status has become Recording.
    @JvmOverloads
    fun pause(interrupted: Boolean = false) {
        if (owner.value == null) return
        if (status !is VoiceRecordingState.Recording && !busy) return
        // Not routed through `perform`, so `busy` does not block it.
        scope.launch {
            try {
                store.voiceRecorder.pause(interrupted = interrupted)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                report(startError)
            }
        }
    }

    // Interruption pause followed by `begin` once the pause has completed.
    fun beforeCall(begin: () -> Unit) {
        scope.launch {
            try {
                store.voiceRecorder.pause(interrupted = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed pause is reported, and the call still begins.
                scope.launch { report(startError) }
            }
            begin()
        }
    }

    // Discard the unsent recording and release this session's thread affinity.
    fun cancel() {
        perform(startError) {
            store.voiceRecorder.cancel()
            // Cleared only after the recorder cancel succeeds.
            owner.value = null
        }
    }

    fun send() {
        val thread = owner.value ?: return
        perform(queueError) {
            val sample = store.voiceRecorder.finish()
            store.queueVoice(thread, sample)
            // Ownership is released only after queueing succeeds, so a failed send keeps the
            // thread's affinity.
            owner.value = null
        }
    }

    private fun perform(errorText: String, block: suspend () -> Unit) {
        // Single-flight: a call made while another operation is in flight is dropped, not queued.
        if (busy) return
        busy = true
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The report runs in its own coroutine, so `busy` is cleared without waiting for
                // the feedback to finish.
                scope.launch { report(errorText) }
            } finally {
                busy = false
            }
        }
    }
}

/** The voice cycle, composed around a [fr.dorberia.android.core.DorberiaStore]. */
@Composable
fun rememberVoiceSession(store: DorberiaStore, snackbar: SnackbarHostState): VoiceSession {
    val scope = rememberCoroutineScope()
    val voiceState = store.voiceRecorder.state.collectAsStateWithLifecycle()
    // This value survives activity recreation, so a dictation target outlives the session that is
    // rebuilt around it.
    val pending = rememberSaveable { mutableStateOf<DictationTarget?>(null) }
    val alreadyPending = stringResource(R.string.voice_already_pending)
    val sendFailed = stringResource(R.string.voice_send_failed)
    val recordingFailed = stringResource(R.string.voice_recording_failed)
    // The strings are keys so that a locale or configuration change rebuilds the session with the
    // new messages.
    val voice = remember(store, scope, alreadyPending, sendFailed, recordingFailed) {
        VoiceSession(
            store = store,
            owner = pending,
            statusSource = voiceState,
            scope = scope,
            report = { snackbar.showSnackbar(it) },
            pendingMessage = alreadyPending,
            queueError = sendFailed,
            startError = recordingFailed,
        )
    }

    // Pauses the dictation (keeping what was recorded) as soon as the host reaches ON_PAUSE.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the session, so a rebuilt session gets its own observer and the old one stops
    // receiving pauses.
    DisposableEffect(lifecycle, voice) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) voice.pause(interrupted = true)
        }
        lifecycle.addObserver(observer)
        // Removing the observer keeps the lifecycle from holding a session that has left the
        // composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    return voice
}

/**
 * Takes the screen out of the voice cycle as soon as it can no longer follow it:
 * `onDispose` runs when a key (the session or the thread's identity) changes or
 * the block leaves the composition. [blocked] covers the cases where the
 * screen stays composed but must no longer dictate.
 */
@Composable
fun VoicePauseWhenLeaving(voice: VoiceSession, threadId: String, blocked: Boolean) {
    DisposableEffect(voice, threadId) {
        onDispose {
            // `belongsTo`: do not interrupt a dictation that already belongs
            // to another thread.
            if (voice.belongsTo(threadId)) voice.pause(interrupted = true)
        }
    }
    // This reruns whenever blocked changes. Only a switch to true pauses the session, and going
    // back to false never resumes it.
    LaunchedEffect(blocked, voice, threadId) {
        if (blocked && voice.belongsTo(threadId)) voice.pause(interrupted = true)
    }
}
