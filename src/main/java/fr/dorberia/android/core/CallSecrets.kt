/*
 * Derives the keys that protect one call's records. fromSignals checks that an invite and an
 * answer belong together, hashes their canonical JSON as a transcript and builds the object. The
 * constructor mixes both offered secrets into a root key tied to the call id and both 32-byte
 * parties. codec then derives the local and remote keys for one channel, and close wipes the root,
 * so every codec call must come before close.
 */
package fr.dorberia.android.core

import java.util.UUID

internal class CallSecrets(
    private val id: UUID,
    caller: ByteArray,
    callee: ByteArray,
    offer: ByteArray,
    answer: ByteArray,
    transcript: ByteArray,
) {
    private val root: ByteArray

    init {
        // Caller and callee must differ, so that the derived keys can tell the two parties apart.
        checkPacket(caller.size == 32 && callee.size == 32 && !caller.contentEquals(callee))
        checkPacket(offer.size == 32 && answer.size == 32 && transcript.size == 32)
        // Root key from both offered secrets, bound to the call id and both parties.
        root = (offer + answer).let { ikm ->
            try {
                hkdf(
                    ikm,
                    transcript,
                    "Dorberia call root v1".toByteArray(Charsets.US_ASCII) + bytes(id) + caller + callee,
                )
            } finally {
                // The concatenated secret copy is wiped even when hkdf throws.
                ikm.fill(0)
            }
        }
    }

    companion object {
        fun fromSignals(
            offer: CallSignal,
            answer: CallSignal,
            caller: ByteArray,
            callee: ByteArray,
        ): CallSecrets {
            checkPacket(offer.id == answer.id && offer.video == answer.video)
            checkPacket(offer.kind == CallSignal.Kind.INVITE && answer.kind == CallSignal.Kind.ANSWER)
            // The offer comes before the answer, so both devices build identical transcript bytes
            // and agree on the root.
            val transcript = "[${offer.canonicalJson()},${answer.canonicalJson()}]"
                .toByteArray(Charsets.US_ASCII)
            return CallSecrets(
                UUID.fromString(offer.id),
                caller,
                callee,
                offer.secret ?: throw RejectedPacket(),
                answer.secret ?: throw RejectedPacket(),
                transcript.hash(),
            )
        }
    }

    fun codec(channel: CallChannel, role: CallRole): CallWire {
        // The channel and role codes make each channel and direction's key distinct; CallWire gets
        // the local key first, then the remote one.
        fun derive(role: CallRole): ByteArray =
            hkdf(
                root,
                null,
                "Dorberia call record v1".toByteArray(Charsets.US_ASCII) +
                    byteArrayOf(channel.code, role.code),
            )

        return CallWire(
            id,
            channel,
            role,
            derive(role),
            derive(role.remote),
        )
    }

    fun close() = root.fill(0)
}
