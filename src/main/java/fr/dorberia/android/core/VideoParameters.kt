/*
 * Holds two parameter byte arrays, compares them by content rather than identity, and wraps each
 * behind startCode as the codec buffers csd0 and csd1.
 */
package fr.dorberia.android.core

import java.nio.ByteBuffer

data class VideoParameters(
    val sequence: ByteArray,
    val picture: ByteArray,
) {
    internal fun same(other: VideoParameters?) =
        other != null && sequence.contentEquals(other.sequence) && picture.contentEquals(other.picture)

    @Throws(RejectedPacket::class)
    internal fun dimensions() = baselineDimensions(sequence)

    internal fun csd0(): ByteBuffer = ByteBuffer.wrap(startCode + sequence)

    internal fun csd1(): ByteBuffer = ByteBuffer.wrap(startCode + picture)
}
