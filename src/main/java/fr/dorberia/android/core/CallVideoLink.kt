package fr.dorberia.android.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

internal class CallVideoLink(
    private val context: Context,
    internal val link: AuthenticatedCallLink,
    private val cameraFailed: (CallVideoLink) -> Unit,
) {
    private data class Outgoing(val bytes: ByteArray, val camera: CallVideoCapture? = null)

    private val closed = AtomicBoolean()
    internal val capture = AtomicReference<CallVideoCapture?>()
    private val rendering = Any()
    private var surface: Surface? = null
    private var decoder: CallVideoDecoder? = null
    // Keeps only the two newest frames; when a frame of the active capture is dropped, the encoder is asked
    // for a key frame so the peer can recover.
    private val frames: Channel<Outgoing> = Channel(2, BufferOverflow.DROP_OLDEST) { dropped ->
        capture.get()?.takeIf { it === dropped.camera }?.requireKeyFrame()
    }

    fun setSurface(value: Surface?) {
        synchronized(rendering) {
            if (closed.get() || surface === value) return
            // The decoder is bound to the old surface; decode() recreates it lazily for the new
            // one.
            decoder?.close()
            decoder = null
            surface = value?.takeIf { it.isValid }
        }
    }

    fun startCamera(front: Boolean = true) {
        check(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        if (closed.get() || capture.get() != null) return
        // Callbacks may fire before the reference is set below; until then they see null and do
        // nothing.
        val reference = AtomicReference<CallVideoCapture?>()
        val started = CallVideoCapture(context, { message ->
            val current = reference.get()
            if (current != null && !closed.get() && capture.get() === current) {
                // Empty or oversized encoder output is dropped rather than sent.
                if (message.size in 1..MAX_VIDEO_PAYLOAD) {
                    frames.trySend(Outgoing(byteArrayOf(1) + message, current))
                }
            }
        }, {
            val current = reference.get()
            // Only the capture that is still current may clear itself, so a late failure of an old capture
            // cannot cancel a newer one.
            if (current != null && capture.compareAndSet(current, null)) {
                current.close(); frames.trySend(Outgoing(byteArrayOf(1))); cameraFailed(this)
            }
        })
        reference.set(started)
        // Only one capture may be active; the loser of a concurrent start closes its own camera
        // and returns.
        if (!capture.compareAndSet(null, started)) { started.close(); return }
        // Re-checks closed after registering, so a close() racing with start still releases the
        // camera; on failure the slot is cleared and the error is rethrown.
        try { check(!closed.get()); started.start(front) }
        catch (error: Exception) { capture.compareAndSet(started, null); started.close(); throw error }
    }
    // Releases the camera and tells the peer that local video has stopped.
    fun stopCamera() { capture.getAndSet(null)?.close(); frames.trySend(Outgoing(byteArrayOf(1))) }

    suspend fun run(onRemoteFrame: suspend (Boolean) -> Unit): Job = coroutineScope {
        launch(Dispatchers.IO) {
            while (isActive && !closed.get()) {
                val message = link.read()
                if (message.firstOrNull() != 1.toByte()) continue
                // A bare 1 byte means the peer stopped its video, so the decoder is released.
                if (message.size == 1) {
                    synchronized(rendering) { decoder?.close(); decoder = null }
                    onRemoteFrame(false)
                } else if (decode(message.copyOfRange(1, message.size))) onRemoteFrame(true)
            }
        }
        // Frames queued by a capture that has since been replaced are skipped; frames with no
        // camera (stop markers and keepalives) are always sent.
        launch(Dispatchers.IO) { for (message in frames) if (message.camera == null || message.camera === capture.get()) link.write(message.bytes) }
        // Sends a single 0 byte every 4 seconds; the reader ignores any message not starting with
        // 1.
        launch { while (isActive && !closed.get()) { delay(4_000); frames.trySend(Outgoing(byteArrayOf(0))) } }
    }

    fun close() {
        // Only the first call tears down; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        link.close(); frames.cancel(); capture.getAndSet(null)?.close()
        synchronized(rendering) { decoder?.close(); decoder = null; surface = null }
    }

    private fun decode(packet: ByteArray): Boolean = synchronized(rendering) {
        val current = surface ?: return false
        if (closed.get() || !current.isValid) return false
        try {
            val active = decoder ?: CallVideoDecoder(current).also { decoder = it }
            active.receive(packet)
        } catch (_: Exception) {
            // The surface can become invalid between the check and decoder setup; drop the decoder
            // instead of failing the call.
            decoder?.close(); decoder = null
            false
        }
    }

    private companion object {
        // Largest payload that fits a video channel frame together with the one-byte prefix and its overhead.
        private val MAX_VIDEO_PAYLOAD = CallChannel.VIDEO.maxFrame - 17
    }
}
