/*
 * Records voice audio into a vault draft as capture segments that can be paused, resumed, finished
 * into a RecordedVoice or cancelled. Each public command switches to the IO dispatcher and runs
 * under one mutex, so draft, segment and finished change one command at a time. start launches an
 * encoding job that appends chunks to the draft. stopSegment asks the capture to stop and waits
 * for that job, whose finally block publishes Paused or Failed. finish, transfer and cancel end
 * the recording.
 */
package fr.dorberia.android.core

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class VoiceRecorder(
    context: Context,
    private val vault: AttachmentVault,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failed segment job from cancelling the scope, so later segments can
     * still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val commands = Mutex()
    private val mutableState = MutableStateFlow<VoiceRecordingState>(VoiceRecordingState.Idle)
    /**
     * Kept across pauses so every segment appends to the same draft; cleared by finish and clear.
     */
    private var draft: AttachmentVault.Draft? = null
    private var segment: Segment? = null
    private var finished: RecordedVoice? = null
    /**
     * Counts frames over all segments, so seconds keeps growing across pause and resume; reset
     * only in clear.
     */
    internal var encodedFrames = 0L
        private set

    public val state: StateFlow<VoiceRecordingState> = mutableState.asStateFlow()

    // Elapsed seconds at 44.1 kHz, capped at two hours.
    private val seconds: Int
        get() = (samples / VoiceSampleRate).toInt().coerceAtMost(VoiceLimitSeconds)

    // Each encoded frame holds 1024 samples.
    private val samples: Long
        get() = encodedFrames * VoiceFrameSamples

    public suspend fun start() {
        withContext(Dispatchers.IO) {
            commands.withLock {
                // A start while a segment still runs is ignored rather than opening a second
                // capture.
                if (segment?.operation?.isActive == true) return@withLock
                // After finish, no audio may be added until transfer or cancel clears the
                // recording.
                check(finished == null)
                // Two hours at 44.1 kHz minus what has already been recorded.
                val maximumSamples = 317_520_000L - samples
                check(maximumSamples > 0)
                val currentDraft = draft ?: vault.newDraft(
                    name = "Dorberia-vocal.aac",
                    type = "public.aac-audio",
                ).also { draft = it }
                val capture = try {
                    // On interruption the capture's callback launches pause(interrupted = true),
                    // which waits its turn on the mutex like any other command.
                    VoiceCapture.open(appContext) { scope.launch { pause(interrupted = true) } }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    mutableState.value = VoiceRecordingState.Failed(seconds)
                    throw failure
                }
                val currentSegment = Segment(capture)
                // Started lazily so segment and the Recording state are set before the first chunk
                // can update state.
                currentSegment.operation = scope.launch(start = CoroutineStart.LAZY) {
                    var failure = false
                    try {
                        capture.encode(maximumSamples) { chunk ->
                            currentDraft.append(chunk)
                            encodedFrames++
                            if (!currentSegment.stopping) {
                                mutableState.value = VoiceRecordingState.Recording(seconds)
                            }
                        }
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (_: Exception) {
                        failure = true
                    } finally {
                        capture.close()
                        mutableState.value = if (failure) VoiceRecordingState.Failed(seconds)
                        else VoiceRecordingState.Paused(seconds, interrupted = currentSegment.interrupted)
                    }
                }
                segment = currentSegment
                mutableState.value = VoiceRecordingState.Recording(seconds)
                currentSegment.operation.start()
            }
        }
    }

    public suspend fun pause(interrupted: Boolean = false) {
        withContext(Dispatchers.IO) {
            commands.withLock { stopSegment(interrupted) }
        }
    }

    public suspend fun finish(): RecordedVoice = withContext(Dispatchers.IO) {
        commands.withLock {
            // Repeated finish calls return the same recording without touching the vault again.
            finished?.let { return@withLock it }
            stopSegment(false)
            val currentDraft = checkNotNull(draft)
            check(encodedFrames > 0)
            return@withLock RecordedVoice(
                ref = currentDraft.finish(),
                duration = seconds.coerceAtLeast(1),
            ).also {
                finished = it
                draft = null
                mutableState.value = VoiceRecordingState.Paused(it.duration, interrupted = false, finished = true)
            }
        }
    }

    public suspend fun cancel() {
        withContext(Dispatchers.IO) {
            commands.withLock {
                stopSegment(false)
                draft?.discard()
                finished?.let { vault.remove(it.ref) }
                clear()
            }
        }
    }

    /**
     * commit runs under the mutex, and clear runs only if commit returns without throwing.
     */
    internal suspend fun transfer(recording: RecordedVoice, commit: suspend () -> Unit) {
        commands.withLock {
            check(finished == recording)
            commit()
            clear()
        }
    }

    private suspend fun stopSegment(interrupted: Boolean) {
        val currentSegment = segment ?: return
        if (interrupted) currentSegment.interrupted = true
        currentSegment.stopping = true
        currentSegment.capture.requestStop()
        // Joining waits for the job's final state before the mutex is released and segment
        // cleared.
        currentSegment.operation.join()
        segment = null
    }

    /**
     * Does not discard the draft or vault entry; cancel does that first.
     */
    private fun clear() {
        draft = null
        finished = null
        encodedFrames = 0
        mutableState.value = VoiceRecordingState.Idle
    }

    /**
     * The flags are volatile because stopSegment writes them while the encoding job reads them.
     */
    private class Segment(val capture: VoiceCapture) {
        lateinit var operation: Job
        @Volatile var stopping = false
        @Volatile var interrupted = false
    }
}
