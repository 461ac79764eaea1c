/*
 * Pairs a byte body with an Ed25519 signature and converts both to and from JSON fields. sign and
 * verify both cover the same transcript: a fixed label, the context's UTF-8 length as 8 big-endian
 * bytes, the context, then the body. A signature therefore verifies only under the same context
 * string.
 */
package fr.dorberia.android.core

import java.nio.ByteBuffer
import kotlin.text.Charsets

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONException
import org.json.JSONObject

data class Signed(val body: ByteArray, val signature: ByteArray) {
    /** @return body only after the Ed25519 signature verifies. */
    fun verify(key: ByteArray, context: String): ByteArray {
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(key))
        val transcript = transcript(body, context)
        verifier.update(transcript, 0, transcript.size)
        // The body is returned only after checkPacket accepts a 64-byte signature that verifies.
        checkPacket(signature.size == 64 && verifier.verifySignature(signature))
        return body
    }

    fun toJson() = json("body" to body.b64(), "signature" to signature.b64())

    companion object {
        fun sign(
            body: ByteArray,
            key: Ed25519PrivateKeyParameters,
            context: String,
        ): Signed {
            val signer = Ed25519Signer()
            signer.init(true, key)
            val payload = transcript(body, context)
            signer.update(payload, 0, payload.size)
            return Signed(body, signer.generateSignature())
        }

        @Throws(JSONException::class)
        fun fromJson(value: JSONObject) =
            Signed(value.getData("body"), value.getData("signature", 64))

        // The length prefix fixes where the context ends: context "ab" with body "c" and context
        // "a" with body "bc" give different transcripts.
        private fun transcript(body: ByteArray, context: String): ByteArray {
            val namespace = context.toByteArray(Charsets.UTF_8)
            val label = "Dorberia signed payload v1".toByteArray(Charsets.UTF_8)
            val length = ByteBuffer.allocate(8).putLong(namespace.size.toLong()).array()
            return label + length + namespace + body
        }
    }
}
