/*
 * Reads bits most significant first from a byte array, within a bound counted in bits.
 */
package fr.dorberia.android.core

internal class SpsBits(private val bytes: ByteArray, private val length: Int) {
    private var position = 0

    fun read(count: Int): Int {
        checkPacket(position + count <= length)
        var value = 0
        repeat(count) {
            value = (value shl 1) or (bytes[position / 8].toInt().ushr(7 - position % 8) and 1)
            position++
        }
        return value
    }

    fun exp(): Int {
        var zeros = 0
        // Unsigned Exp-Golomb, at most 16 leading zeros: bits 00111 give (1 shl 2) - 1 + 3 = 6.
        while (read(1) == 0) checkPacket(++zeros <= 16)
        return (1 shl zeros) - 1 + read(zeros)
    }
}
