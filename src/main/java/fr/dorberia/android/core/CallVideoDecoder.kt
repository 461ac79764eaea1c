/*
 * Decodes wire-format video packets with an H.264 MediaCodec that renders to the given surface.
 * receive parses a packet, rebuilds the codec from a key frame's parameter sets when needed,
 * queues the frame in Annex B form and drains output; receive and close share the instance lock.
 */
package fr.dorberia.android.core

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

internal class CallVideoDecoder(private val surface: Surface) {
    private val output = MediaCodec.BufferInfo()
    private var codec: MediaCodec? = null
    private var parameters: VideoParameters? = null
    /**
     * Set whenever the codec is rebuilt or an input buffer is missing; until a key frame is
     * queued, delta frames are dropped.
     */
    private var waitingForKeyFrame = true
    private var closed = false

    @Synchronized
    fun receive(packet: ByteArray): Boolean {
        if (closed || !surface.isValid) return false
        val frame = CallVideoFrame.fromWire(packet)
        frame.parameters?.takeIf { waitingForKeyFrame || !it.same(parameters) }?.let { configure(it) }
        val decoder = codec ?: return false
        if (waitingForKeyFrame && !frame.keyFrame) return false
        drain(decoder, 0)
        val bytes = frame.annexB()
        val input = decoder.dequeueInputBuffer(5_000L)
        // A skipped frame breaks the chain of delta frames, so decoding resumes at the next key
        // frame.
        if (input < 0) {
            waitingForKeyFrame = true
            return false
        }
        val buffer = decoder.getInputBuffer(input) ?: error("Required value was null.")
        checkPacket(bytes.size <= buffer.capacity())
        buffer.clear()
        buffer.put(bytes)
        decoder.queueInputBuffer(input, 0, bytes.size, System.nanoTime() / 1_000L, 0)
        waitingForKeyFrame = false
        drain(decoder, 2_000L)
        return true
    }

    private fun configure(config: VideoParameters) {
        val (width, height) = config.dimensions()
        // The old codec is released first; if creation fails, codec stays null and receive returns
        // false until a later key frame configures successfully.
        codec?.release()
        codec = null
        waitingForKeyFrame = true
        val next = MediaFormat.createVideoFormat("video/avc", width, height).apply {
            setByteBuffer("csd-0", config.csd0())
            setByteBuffer("csd-1", config.csd1())
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, VideoPacketLimit)
        }
        val created = MediaCodec.createDecoderByType("video/avc")
        try {
            created.configure(next, surface, null, 0)
            created.start()
        } catch (error: Exception) {
            runCatching { created.release() }
            throw error
        }
        codec = created
        parameters = config
    }

    private fun drain(decoder: MediaCodec, wait: Long) {
        var pending = wait
        // Renders up to six buffers; only the first dequeue waits, and other info codes still use
        // up attempts.
        repeat(6) {
            when (val item = decoder.dequeueOutputBuffer(output, pending)) {
                in 0..Int.MAX_VALUE -> decoder.releaseOutputBuffer(item, true)
                MediaCodec.INFO_TRY_AGAIN_LATER -> return
            }
            pending = 0L
        }
    }

    @Synchronized
    fun close() {
        closed = true
        runCatching { codec?.release() }
        codec = null
    }
}
