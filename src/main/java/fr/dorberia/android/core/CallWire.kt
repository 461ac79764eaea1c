/*
 * Encrypts and authenticates the frames of one call with ChaCha20-Poly1305, using one key for
 * sending and another for receiving, and a separate counter for each direction. The caller calls
 * makeOpening, the callee acceptOpening and then makeAcknowledgement, and the caller
 * acceptAcknowledgement. Each of these handshake frames has an empty plaintext, so it is only a
 * 16-byte tag. Once both counters are above zero, seal and open carry media. Every public method
 * is synchronized on the instance, so the counters, the keys and the closed flag change together.
 */
package fr.dorberia.android.core

import java.nio.ByteBuffer
import java.util.UUID

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

private const val CALL_TAG_SIZE = 16

/**
 * Derives 32 bytes with HKDF over SHA-256; the salt may be null.
 */
internal fun hkdf(key: ByteArray, salt: ByteArray?, info: ByteArray) = ByteArray(32).also {
    HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(key, salt, info)); generateBytes(it, 0, it.size) }
}
internal val callMarker = "BVC1".toByteArray(Charsets.US_ASCII)
/**
 * Big-endian 16 bytes, most significant half first.
 */
internal fun bytes(uuid: UUID): ByteArray = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

internal class CallWire internal constructor(
    private val id: UUID,
    private val channel: CallChannel,
    private val role: CallRole,
    private val sendKey: ByteArray,
    private val receiveKey: ByteArray,
) {
    // Number of frames sealed so far, and also the nonce counter for the next frame sent, so each
    // nonce is used once per key.
    private var sent = 0L
    private var received = 0L
    private var closed = false

    // For example, a maxFrame of 1200 leaves 1184 plaintext bytes per frame.
    val maxPlaintext get() = channel.maxFrame - CALL_TAG_SIZE

    @get:Synchronized
    val isEstablished get() = !closed && sent > 0 && received > 0

    @Synchronized
    fun makeOpening(): CallOpening {
        checkPacket(role == CallRole.CALLER && sent == 0L)
        return CallOpening(id = id, channel = channel, proof = send(ByteArray(0), Kind.OPENING))
    }

    @Synchronized
    fun acceptOpening(opening: CallOpening) {
        checkPacket(
            role == CallRole.CALLEE &&
                received == 0L &&
                opening.id == id &&
                opening.channel == channel &&
                opening.proof.size == CALL_TAG_SIZE,
        )
        receive(opening.proof, Kind.OPENING)
    }

    @Synchronized
    fun makeAcknowledgement(): ByteArray {
        checkPacket(role == CallRole.CALLEE && sent == 0L && received == 1L)
        return send(ByteArray(0), Kind.ACKNOWLEDGEMENT)
    }

    @Synchronized
    fun acceptAcknowledgement(frame: ByteArray) {
        checkPacket(role == CallRole.CALLER && sent == 1L && received == 0L && frame.size == CALL_TAG_SIZE)
        receive(frame, Kind.ACKNOWLEDGEMENT)
    }

    @Synchronized
    fun seal(plain: ByteArray): ByteArray {
        // Media needs at least one byte, so a media frame is always longer than a handshake tag.
        checkPacket(isEstablished && plain.size in 1..maxPlaintext)
        return send(plain, Kind.MEDIA)
    }

    @Synchronized
    fun open(frame: ByteArray): ByteArray {
        checkPacket(isEstablished && frame.size in (CALL_TAG_SIZE + 1)..channel.maxFrame)
        return receive(frame, Kind.MEDIA)
    }

    @Synchronized
    fun close() {
        // The key arrays are the constructor arguments themselves, so the caller's arrays are
        // cleared as well.
        sendKey.fill(0)
        receiveKey.fill(0)
        closed = true
    }

    private fun send(plain: ByteArray, kind: Kind): ByteArray {
        checkPacket(!closed && sent < Long.MAX_VALUE)
        // The counter moves only after crypt returns, so a frame that fails does not use up a
        // counter value.
        val frame = crypt(true, plain, sendKey, sent, role, kind)
        sent += 1
        return frame
    }

    private fun receive(frame: ByteArray, kind: Kind): ByteArray {
        checkPacket(!closed && received < Long.MAX_VALUE)
        // The sender is role.remote, so the additional data matches what the peer bound when it
        // sealed the frame.
        val plain = crypt(false, frame, receiveKey, received, role.remote, kind)
        received += 1
        return plain
    }

    private fun crypt(encrypt: Boolean, input: ByteArray, key: ByteArray, counter: Long, sender: CallRole, kind: Kind): ByteArray {
        // 12-byte nonce made of four zero bytes and the big-endian counter; counter 1 ends in 00
        // 01.
        val nonce = ByteArray(4) + ByteBuffer.allocate(8).putLong(counter).array()
        // 31 bytes of additional data bind the marker, call id, channel, sender, kind and counter.
        // A frame replayed under another of these fails the tag check.
        val aad = callMarker + bytes(id) + byteArrayOf(channel.code, sender.code, kind.code) + ByteBuffer.allocate(8).putLong(counter).array()
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(key), CALL_TAG_SIZE * 8, nonce, aad))
        // When encrypting this is the input size plus 16; when decrypting it is the input size
        // minus 16.
        val output = ByteArray(cipher.getOutputSize(input.size))
        return try {
            val written = cipher.processBytes(input, 0, input.size, output, 0)
            checkPacket(written + cipher.doFinal(output, written) == output.size)
            output
        } catch (error: Exception) {
            // Clears the partial output before rethrowing, so no unverified plaintext is left in
            // the buffer.
            output.fill(0)
            throw error
        }
    }

    // The code goes into the additional data, so a frame of one kind is never accepted as another
    // kind.
    private enum class Kind(val code: Byte) {
        OPENING(1),
        ACKNOWLEDGEMENT(2),
        MEDIA(3),
    }
}
