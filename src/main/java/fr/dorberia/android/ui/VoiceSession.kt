package fr.dorberia.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.dorberia.android.core.DorberiaStore
import fr.dorberia.android.core.VoiceRecordingState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            store.voiceRecorder.pause(interrupted = true)
            // Runs only if the pause returns normally.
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
