package fr.dorberia.android.core

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock

const val VoiceSampleRate = 44_100

const val VoiceFrameSamples = 1_024

/**
 * That is 7200 seconds.
 */
const val VoiceLimitSeconds = 120 * 60

/**
 * For example, 1024 samples give 1024 * 1000000 / 44100 = 23219 µs, truncated.
 */
private fun timeUs(samples: Long) = samples * 1_000_000L / VoiceSampleRate

private fun encoderInput(
    codec: MediaCodec,
    info: MediaCodec.BufferInfo,
    packet: (ByteArray) -> Unit,
): Int {
    // Output is drained while waiting, because a full output queue can keep input buffers from
    // freeing. The wait gives up after 2 seconds.
    val deadline = SystemClock.elapsedRealtime() + 2_000L
    while (SystemClock.elapsedRealtime() < deadline) {
        val index = codec.dequeueInputBuffer(5_000L)
        if (index >= 0) return index
        codec.drain(info, packet)
    }
    error("AAC encoder stopped accepting audio")
}

private fun MediaCodec.drain(
    info: MediaCodec.BufferInfo,
    packet: (ByteArray) -> Unit,
): Boolean {
    // Returns false when no output is ready and true after the end-of-stream buffer. Codec-config
    // buffers are skipped.
    while (true) {
        val index =
            when (val value = dequeueOutputBuffer(info, 0L)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    outputFormat.run {
                        check(getInteger(MediaFormat.KEY_SAMPLE_RATE) == VoiceSampleRate)
                        check(getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
                    }
                    continue
                }
                in 0..Int.MAX_VALUE -> value
                else -> return false
            }
        try {
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val buffer = checkNotNull(getOutputBuffer(index)) { "Required value was null." }
                buffer.position(info.offset)
                val frame = aacAdtsHeader(info.size)
                try {
                    buffer.get(frame, 7, info.size)
                    packet(frame)
                } finally {
                    // The frame is wiped after the callback, so packet must copy anything it
                    // keeps.
                    frame.fill(0)
                }
            }
        } finally {
            releaseOutputBuffer(index, false)
        }
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
    }
}

/**
 * length fills the 13-bit frame-length field across bytes 3 to 5. For example, payload 100 gives
 * length 107, byte 4 = 13 and byte 5 = 0x7F.
 */
private fun aacAdtsHeader(payload: Int): ByteArray {
    val length = payload + 7
    check(length in 8 until 8192)
    return ByteArray(length).also {
        it[0] = 0xFF.toByte()
        it[1] = 0xF1.toByte()
        it[2] = 0x50.toByte()
        it[3] = (0x40 or (length shr 11)).toByte()
        it[4] = (length shr 3).toByte()
        it[5] = (((length and 7) shl 5) or 0x1F).toByte()
        it[6] = 0xFC.toByte()
    }
}
