/*
 * Stores an issued pairing token, its expiry and an optional candidate card, and converts them to
 * and from JSON.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class IssuedPairing(val token: ByteArray, val expires: Long, val candidate: PeerCard? = null) {
    fun toJson() = json("token" to token.b64(), "expires" to expires, "candidate" to candidate?.toJson())
    /**
     * Expiry is exclusive: with expires 1000, time 999 passes and 1000 fails; tokens compare by
     * content.
     */
    fun matches(token: ByteArray, time: Long) = expires > time && this.token.contentEquals(token)

    companion object {
        fun fromJson(value: JSONObject) = IssuedPairing(
            value.getData("token", 32),
            value.getLong("expires"),
            value.optJSONObject("candidate")?.let { PeerCard.fromJson(it) },
        )
    }
}
