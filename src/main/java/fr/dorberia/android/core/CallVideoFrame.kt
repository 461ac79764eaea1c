/*
 * Holds one frame as NAL units with optional SPS and PPS, which are present only for key frames.
 * Converts it to and from the wire layout: a flag byte, then the two length-prefixed parameter
 * sets when the flag is 1, then each unit behind a four-byte length.
 */
package fr.dorberia.android.core

import java.nio.ByteBuffer

internal data class CallVideoFrame(
    val parameters: VideoParameters?,
    val units: List<ByteArray>,
) {
    internal val keyFrame: Boolean get() = parameters != null

    internal fun toWire(): ByteArray {
        // A delta frame with one 1000-byte slice totals 1 + 1004 = 1005 bytes; the minimum of 6 is
        // a flag byte plus a one-byte unit.
        val total = 1 + (parameters?.run { sequence.size + 4 + picture.size } ?: 0) +
            units.sumOf { 4 + it.size }
        checkPacket(total in 6..VideoPacketLimit)
        validateUnits(units, keyFrame)
        return ByteBuffer.allocate(total).apply {
            put(if (keyFrame) 0x01.toByte() else 0x00.toByte())
            parameters?.let {
                putParameter(it.sequence, 7)
                putParameter(it.picture, 8)
            }
            units.forEach { putInt(it.size).put(it) }
        }.array()
    }

    internal fun annexB(): ByteArray =
        ByteBuffer.allocate(units.sumOf { 4 + it.size }).apply {
            units.forEach { put(startCode).put(it) }
        }.array()

    companion object {
        internal fun fromWire(bytes: ByteArray): CallVideoFrame {
            checkPacket(bytes.size in 6..VideoPacketLimit)
            val input = ByteBuffer.wrap(bytes)
            val flag = input.get().toInt()
            checkPacket(flag in 0..1)
            val parameters = if (flag == 1) VideoParameters(input.readParameter(7), input.readParameter(8)) else null
            val units = input.avccUnits().also { validateUnits(it, flag == 1) }
            return CallVideoFrame(parameters, units)
        }
    }
}
