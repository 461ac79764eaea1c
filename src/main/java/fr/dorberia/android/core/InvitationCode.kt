/*
 * Packs an invitation into a signed binary form written as unpadded URL-safe Base64, and unpacks
 * it again. encode lays out version, expiry, token, keys, onion name, avatar byte and name, then
 * appends the 64-byte signature. decode checks form, version, length and expiry, rebuilds the card
 * from fixed offsets and verifies the signature with the key that card carries.
 */
package fr.dorberia.android.core

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import java.nio.ByteBuffer
import java.util.Base64

/**
 * Binary invitation framing. The signature covers the binary body, not the
 * link; link parsing lives in Invitation.parse.
 */
internal object InvitationCode {
    private val encoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    private val tokenCharacters = Regex("[A-Za-z0-9_-]+")

    fun encode(invitation: Invitation, key: Ed25519PrivateKeyParameters, version: Int): String {
        val peer = invitation.peer
        val token = invitation.token
        val expires = invitation.expires

        peer.validate()
        // The key must belong to the card's signing key, since decode verifies with that key.
        checkPacket(token.size == 32 && expires >= 0 && peer.signing.contentEquals(key.generatePublicKey().encoded))

        val head = ByteBuffer.allocate(1 + 8).put(version.toByte()).putLong(expires).array()
        // Offsets: version 0, expiry 1-8, token 9-40, encryption key 41-1256, signing key
        // 1257-1288, onion 1289-1344, avatar 1345; a null avatar is written as 0xFF.
        val payload =
            head +
            token +
            peer.encryption +
            peer.signing +
            peer.onion.take(56).toByteArray(Charsets.US_ASCII) +
            byteArrayOf((peer.avatar ?: 0xFF).toByte()) +
            peer.name.toByteArray(Charsets.UTF_8)

        val signed = Signed.sign(payload, key, "invitation/$version")
        return encoder.encodeToString(signed.body + signed.signature)
    }

    fun decode(encoded: String, time: Long, versions: IntRange): Invitation {
        checkPacket(encoded.length in 1..4096 && tokenCharacters.matches(encoded))
        val wire = Base64.getUrlDecoder().decode(encoded)
        // Re-encoding must give back the input, so non-canonical Base64 is rejected.
        checkPacket(encoder.encodeToString(wire) == encoded)

        val version = wire.firstOrNull()?.toInt() ?: throw RejectedPacket()
        checkPacket(version <= versions.last && version >= versions.first)

        // Version 2 codes have no avatar byte.
        val headerLength = if (version == 2) 1345 else 1346
        // For version 3 with a 10-byte name, wire is 1346 + 10 + 64 = 1420 bytes, giving
        // nameLength 10.
        val nameLength = wire.size - headerLength - 64
        checkPacket(nameLength in 1..100)

        // Everything but the trailing 64-byte signature.
        val body = wire.copyOf(wire.size - 64)
        val expires = ByteBuffer.wrap(body, 1, 8).long
        checkPacket(expires > time)

        val avatar = if (version == 2) null else {
            val emoji = body[1345].toInt().and(0xFF).takeIf { it != 0xFF }
            emoji
        }

        val card = PeerCard(
            name = body.copyOfRange(headerLength, body.size).utf8Strict(),
            onion = body.copyOfRange(1289, 1345).utf8Strict() + ".onion",
            encryption = body.copyOfRange(41, 1257),
            signing = body.copyOfRange(1257, 1289),
            avatar = avatar
        )
        card.validate()

        Signed(body, wire.copyOfRange(body.size, wire.size))
            .verify(card.signing, "invitation/$version")

        return Invitation(card, body.copyOfRange(9, 41), expires)
    }
}
