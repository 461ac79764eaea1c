package fr.dorberia.android.core

import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.hpke.HPKE
import org.json.JSONException
import org.json.JSONObject

/**
 * X-Wing hybrid KEM + HPKE seal/open.
 *
 * Suite: KEM 0x647a · HKDF-SHA256 0x0001 · AES-256-GCM 0x0002.
 *
 * Private keys are encoded as the raw 32-byte seed.
 */
object HybridHpke {

    class Key(private val pair: AsymmetricCipherKeyPair) {
        val publicKey: ByteArray get() = suite.serializePublicKey(pair.public)
        val seed: ByteArray get() = suite.serializePrivateKey(pair.private) // 32-byte seed

        /** Open a hybrid box produced by seal(). */
        @Throws(InvalidCipherTextException::class, JSONException::class)
        fun open(box: JSONObject, info: ByteArray, aad: ByteArray = empty): ByteArray {
            // The encapsulation is expected to be exactly 1120 bytes.
            val enc = box.getData("encapsulated", 1120)
            val ct = box.getData("ciphertext")
            // A ciphertext under 16 bytes cannot even hold the AES-GCM tag, so it is rejected
            // before any key setup.
            checkPacket(ct.size >= 16)
            val ctx = suite.setupBaseR(enc, pair, info)
            return ctx.open(aad, ct)
        }
    }

    val empty = ByteArray(0)
    /**
     * This getter builds a new HPKE instance on every access. seal and open both use this one
     * suite, so they always agree on it.
     */
    private val suite: HPKE
        get() = HPKE(
            HPKE.mode_base,
            0x647a.toShort(),
            HPKE.kdf_HKDF_SHA256,
            HPKE.aead_AES_GCM256,
        )

    fun generate(): Key = Key(suite.generatePrivateKey())

    fun fromSeed(seed: ByteArray): Key {
        // Only the 32-byte seed form is accepted, the same form Key.seed returns.
        checkPacket(seed.size == 32)
        return Key(suite.deserializePrivateKey(seed, null))
    }

    /** Seal plain to a hybrid public key. */
    @Throws(InvalidCipherTextException::class)
    fun seal(plain: ByteArray, publicKey: ByteArray, info: ByteArray, aad: ByteArray = empty): JSONObject {
        // Public keys must be 1216 bytes, the same length InvitationCode carries for
        // PeerCard.encryption.
        checkPacket(publicKey.size == 1216)
        val ctx = suite.setupBaseS(suite.deserializePublicKey(publicKey), info)
        val enc = ctx.encapsulation
        val ct = ctx.seal(aad, plain)
        // open() reads back these same two field names.
        return json("encapsulated" to enc.b64(), "ciphertext" to ct.b64())
    }
}
