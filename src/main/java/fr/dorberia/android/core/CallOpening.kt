/*
 * Builds and decodes the frame that opens a call, laid out as the callMarker prefix, the call
 * UUID, one channel code byte and the proof bytes. matches checks only the marker prefix, while
 * parse also demands the exact length before decoding.
 */
package fr.dorberia.android.core

import java.nio.ByteBuffer
import java.util.UUID

internal data class CallOpening(val id: UUID, val channel: CallChannel, val proof: ByteArray) {
    fun frame(): ByteArray = callMarker + bytes(id) + byteArrayOf(channel.code) + proof

    companion object {
        /**
         * Returns false for frames under four bytes, so copyOfRange never reads past the end.
         */
        fun matches(frame: ByteArray): Boolean = frame.size >= 4 && frame.copyOfRange(0, 4).contentEquals(callMarker)

        fun parse(frame: ByteArray): CallOpening {
            // 37 = 4 marker + 16 UUID + 1 channel + 16 proof bytes, and the offsets 20 and 21..37
            // below rely on that size.
            checkPacket(frame.size == 4 + 16 + 1 + 16 && matches(frame))
            // The buffer starts at offset 4, so the two long reads take bytes 4..11 and 12..19, in
            // big-endian order, as the UUID's high and low halves.
            val identifier = ByteBuffer.wrap(frame, 4, 16)
            // A channel byte that matches no CallChannel code throws RejectedPacket instead of
            // yielding a null channel.
            return CallOpening(
                UUID(identifier.long, identifier.long),
                CallChannel.entries.firstOrNull { it.code == frame[20] } ?: throw RejectedPacket(),
                frame.copyOfRange(21, 37)
            )
        }
    }
}
