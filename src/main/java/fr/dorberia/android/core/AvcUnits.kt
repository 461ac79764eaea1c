/*
 * Splits encoded H.264 output into NAL units, checks unit lists, frames SPS and PPS with a
 * two-byte length for the wire format, and reads the picture size from an SPS. Every reader bounds
 * its input through checkPacket before copying: packets of at most VideoPacketLimit bytes,
 * parameter sets of at most ParameterLimit bytes, and at most 256 units.
 */
package fr.dorberia.android.core

import java.nio.ByteBuffer

private const val ParameterLimit = 256
internal const val VideoPacketLimit = 120_000

internal val startCode = byteArrayOf(0, 0, 0, 1)

/** Splits encoder output into NAL units, accepting either AVCC length prefixes or Annex B start codes. */
fun splitEncodedAvc(bytes: ByteArray): List<ByteArray> {
    checkPacket(bytes.size in 1..VideoPacketLimit)
    val avcc = runCatching { ByteBuffer.wrap(bytes).avccUnits() }.getOrNull()
    // Only a four-byte start code forces Annex B parsing, because 00 00 01 xx also reads as a
    // valid AVCC length of 256 + xx.
    if (prefix(bytes, 0) != 4 && avcc != null) return avcc
    val units = ArrayList<ByteArray>()
    var index = 0
    while (index < bytes.size) {
        val codeLength = prefix(bytes, index)
        // Bytes before any start code mean the data is not Annex B.
        if (codeLength == 0) return avcc ?: throw RejectedPacket()
        val start = index + codeLength
        index = start
        while (index < bytes.size && prefix(bytes, index) == 0) index++
        checkPacket(start < index && units.size < 256)
        units += bytes.copyOfRange(start, index)
    }
    return units
}

/**
 * Takes the low five bits of the first byte, so 0x67 gives 7 (SPS) and 0x65 gives 5 (IDR slice);
 * an empty unit gives 0.
 */
fun ByteArray.nalType(): Int = firstOrNull()?.let { it.toInt() and 0x1F } ?: 0

/** Length of the Annex B start code at [index], or 0 when there is none. */
private fun prefix(bytes: ByteArray, index: Int): Int {
    // A start code with no byte after it is not reported.
    if (index + 3 < bytes.size && bytes[index] == 0.toByte() && bytes[index + 1] == 0.toByte()) {
        val third = bytes[index + 2]
        if (third == 1.toByte()) return 3
        if (index + 4 < bytes.size && third == 0.toByte() && bytes[index + 3] == 1.toByte()) return 4
    }
    return 0
}

internal fun ByteBuffer.readParameter(type: Int): ByteArray {
    checkPacket(remaining() >= 3)
    val size = short.toInt() and 0xFFFF
    checkPacket(size in 1..ParameterLimit && size <= remaining())
    return ByteArray(size).also {
        get(it)
        checkPacket(it.nalType() == type)
    }
}

internal fun ByteBuffer.putParameter(value: ByteArray, type: Int) {
    checkPacket(value.size in 1..ParameterLimit && value.nalType() == type)
    putShort(value.size.toShort())
    put(value)
}

internal fun ByteBuffer.avccUnits(): List<ByteArray> {
    val result = mutableListOf<ByteArray>()
    while (hasRemaining()) {
        // Each unit needs a four-byte length and at least one payload byte.
        checkPacket(remaining() >= 5 && result.size < 256)
        val size = int
        checkPacket(size in 1..remaining())
        result += ByteArray(size).also { get(it) }
    }
    checkPacket(result.isNotEmpty())
    return result
}

internal fun validateUnits(units: List<ByteArray>, keyFrame: Boolean) {
    checkPacket(units.size in 1..256)
    val types = units.map { unit ->
        checkPacket(unit.isNotEmpty() && unit.first().toInt().and(0x80) == 0)
        unit.nalType()
    }
    val vcl = types.any { it == 1 || it == 5 }
    // A slice (type 1 or 5) is required, and an IDR slice must be present exactly when keyFrame is
    // true.
    checkPacket(vcl && types.contains(5) == keyFrame)
}

internal fun baselineDimensions(sequence: ByteArray): Pair<Int, Int> {
    checkPacket(sequence.size in 5..ParameterLimit)
    // Drop the NAL header and the emulation-prevention bytes (00 00 03).
    val data = ByteArray(sequence.size - 1)
    var length = 0
    var zeros = 0
    for (index in 1 until sequence.size) {
        val value = sequence[index]
        // A 03 after two zero bytes is skipped, so 00 00 03 01 becomes 00 00 01.
        if (zeros == 2 && value == 0x03.toByte()) {
            zeros = 0
            continue
        }
        data[length++] = value
        zeros = if (value == 0.toByte()) zeros + 1 else 0
    }
    val reader = SpsBits(data, length shl 3)
    val profile = reader.read(8)
    checkPacket(profile == 66 || profile == 77 || profile == 88)
    reader.read(16)
    checkPacket(reader.exp() <= 31)
    checkPacket(reader.exp() <= 12)
    // pic_order_cnt_type picks which fields follow; the fields in case 1 are only skipped, with
    // their count bounded.
    when (reader.exp()) {
        0 -> checkPacket(reader.exp() <= 12)
        1 -> {
            reader.read(1)
            reader.exp()
            reader.exp()
            val offsets = reader.exp()
            checkPacket(offsets <= 16)
            repeat(offsets) { reader.exp() }
        }
        2 -> Unit
        else -> throw RejectedPacket()
    }
    checkPacket(reader.exp() <= 16)
    reader.read(1)
    var width = (reader.exp() + 1) shl 4
    var height = (reader.exp() + 1) shl 4
    checkPacket(width in 16..640 && height in 16..640)
    // Only progressive (frame_mbs_only) streams are accepted.
    checkPacket(reader.read(1) == 1)
    reader.read(1)
    // Crop offsets count two pixels each: a stored height of 22 gives 368 pixels, and a bottom
    // offset of 4 then yields 360.
    if (reader.read(1) == 1) {
        width -= 2 * (reader.exp() + reader.exp())
        height -= 2 * (reader.exp() + reader.exp())
    }
    checkPacket(width in 16..640 && height in 16..640)
    return width to height
}
