package fr.dorberia.android.core

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Mono 48 kHz Opus codec backed by the platform [MediaCodec]. [supported]
 * tells whether the device offers both an Opus encoder and an Opus decoder.
 */
class CallOpus(private val encoding: Boolean) : AutoCloseable {
    /**
     * Reused for every output dequeue; it is only read right after the dequeue that filled it.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    private val codec =
        (if (encoding) MediaCodec.createEncoderByType(MIME)
        else MediaCodec.createDecoderByType(MIME))!!

    private var timestamp = 0L

    init {
        try {
            val format = format(encoding)
            if (!encoding) {
                // Opus identification header: version 1, mono, no pre-skip,
                // 48 kHz, no output gain, channel mapping family 0.
                val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
                    // 8 + 1 + 1 + 2 + 4 + 2 + 1 = 19 bytes, which fills the allocation exactly.
                    put("OpusHead".encodeToByteArray())
                        .put(1.toByte())
                        .put(1.toByte())
                        .putShort(0.toShort())
                        .putInt(SAMPLE_RATE)
                        .putShort(0.toShort())
                        .put(0.toByte())
                    // Sets the position back to 0 and the limit to 19, so the codec reads the
                    // whole header.
                    flip()
                }
                format.setByteBuffer("csd-0", head)
                // Zero codec delay and zero seek preroll.
                format.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()))
                format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()))
            }
            codec.configure(format, null, null, if (encoding) MediaCodec.CONFIGURE_FLAG_ENCODE else 0)
            codec.start()
        } catch (error: Exception) {
            // The constructor throws here, so close() can never be called; the codec must be
            // released before rethrowing.
            codec.release()
            throw error
        }
    }

    /**
     * Feeds one frame ([FRAME_BYTES] PCM bytes when encoding, 1 to [MAX_OPUS]
     * Opus bytes when decoding) and passes each ready output to [consume],
     * draining at most four outputs with a 2 ms wait on the first.
     */
    fun process(input: ByteArray, consume: (ByteArray) -> Unit) {
        checkPacket(
            if (encoding) input.size == FRAME_BYTES
            else input.size in 1..MAX_OPUS,
        )
        // If no input buffer frees up within 4 ms, the frame is dropped and the timestamp does not
        // advance.
        codec.dequeueInputBuffer(4_000L).takeIf { it >= 0 }?.let { index ->
            codec.getInputBuffer(index)!!.apply {
                clear()
                put(input)
            }
            codec.queueInputBuffer(index, 0, input.size, timestamp, 0)
            // 960 * 1_000_000 / 48_000 = 20_000 µs, so each frame adds 20 ms.
            timestamp += FRAMES * 1_000_000L / SAMPLE_RATE
        }

        // Stop as soon as no output is ready; format and buffer changes are
        // skipped, and outputs of unexpected size are dropped.
        repeat(4) { attempt ->
            val index = codec.dequeueOutputBuffer(
                bufferInfo,
                if (attempt == 0) 2_000L else 0L,
            )
            // No output is ready yet, so the rest of the drain is skipped.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            // Other negative codes are format or buffer changes; they use up an attempt but do not
            // end the drain.
            if (index < 0) return@repeat
            try {
                // A decoded frame holds 1920 bytes, so the 3840-byte bound allows up to two
                // frames.
                if (bufferInfo.size in 1..(if (encoding) MAX_OPUS else 2 * FRAME_BYTES) &&
                    bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                ) {
                    val output = codec.getOutputBuffer(index) ?: throw RejectedPacket()
                    val bytes = ByteArray(bufferInfo.size)
                    output.position(bufferInfo.offset)
                    output.get(bytes)
                    consume(bytes)
                }
            } finally {
                // Runs even if consume throws, so the output buffer always goes back to the codec.
                codec.releaseOutputBuffer(index, false)
            }
        }
    }

    override fun close() = codec.release()

    companion object {
        const val SAMPLE_RATE = 48_000
        const val FRAMES = 960
        // 960 samples × 2 bytes = 1920 bytes of mono PCM per 20 ms frame.
        const val FRAME_BYTES = FRAMES * 2
        const val MAX_OPUS = 512
        private const val MIME = "audio/opus"

        /** Whether the device has both an Opus encoder and an Opus decoder. */
        fun supported(): Boolean =
            runCatching {
                // Any exception from the codec query makes supported() return false.
                val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                codecs.findEncoderForFormat(format(true)) != null &&
                    codecs.findDecoderForFormat(format(false)) != null
            }.getOrDefault(false)

        private fun format(encoding: Boolean) = MediaFormat.createAudioFormat(
            MIME,
            SAMPLE_RATE,
            1,
        ).apply {
            setInteger(
                MediaFormat.KEY_MAX_INPUT_SIZE,
                if (encoding) FRAME_BYTES else MAX_OPUS,
            )
            // At 24 kb/s, a 20 ms packet averages 24_000 × 0.02 / 8 = 60 bytes, well under
            // MAX_OPUS.
            if (encoding) setInteger(MediaFormat.KEY_BIT_RATE, 24_000)
        }
    }
}
