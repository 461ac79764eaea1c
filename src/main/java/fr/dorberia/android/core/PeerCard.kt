/*
 * Describes a peer's public identity: name, onion address, encryption and signing public keys and
 * avatar. Its id is derived from the signing key, and fromJson validates every card it parses.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class PeerCard(
    val name: String,
    val onion: String,
    val encryption: ByteArray,
    val signing: ByteArray,
    val avatar: Int?,
) {
    val id = signing.hash().b64()

    /**
     * Name and avatar are ignored, so a renamed peer still matches; the signing key is compared
     * through id.
     */
    fun matches(other: PeerCard) =
        id == other.id &&
            onion == other.onion &&
            encryption.contentEquals(other.encryption)

    fun validate() {
        validateProfile(name, avatar)
        checkPacket(onionAddress.matches(onion))
        // Each key must have its exact length and must not be all zero.
        checkPacket(encryption.size == 1216 && encryption.any { it != 0.toByte() })
        checkPacket(signing.size == 32 && signing.any { it != 0.toByte() })
    }

    fun toJson() = json(
        "name" to name,
        "onion" to onion,
        "encryptionKey" to encryption.b64(),
        "signingKey" to signing.b64(),
        "avatar" to avatar,
    )

    companion object {
        fun fromJson(data: JSONObject) = PeerCard(
            data.getString("name"),
            data.getString("onion"),
            data.getData("encryptionKey", 1216),
            data.getData("signingKey", 32),
            data.optIntOrNull("avatar"),
        ).also(PeerCard::validate)
    }
}
