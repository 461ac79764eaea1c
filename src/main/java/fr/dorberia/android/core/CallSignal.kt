/*
 * Carries one signalling message of a call, converts it to and from JSON, and checks freshness and
 * secret presence on every parse. canonicalJson gives a fixed byte form that key derivation
 * hashes.
 */
package fr.dorberia.android.core

import org.json.JSONException
import org.json.JSONObject

/** Signalling record for one call id. */
data class CallSignal(
    val id: String,
    val kind: Kind,
    val video: Boolean,
    val sent: Long,
    val secret: ByteArray?,
) {
    enum class Kind(val wireName: String, val givesSecret: Boolean) {
        INVITE("invite", true), ANSWER("answer", true), DECLINE("decline", false), END("end", false);
    }

    fun toJson(): JSONObject = json(
        "id" to id, "kind" to kind.wireName, "video" to video,
        "sent" to sent, "secret" to secret?.b64(),
    )

    fun canonicalJson(): String {
        // Keys are written in alphabetical order, with secret left out when null.
        val secretField = secret?.let { "\"secret\":\"${it.b64()}\"," } ?: ""
        return "{\"id\":\"${uuid(id)}\",\"kind\":\"${kind.wireName}\"," +
            "$secretField\"sent\":${sent},\"video\":$video}"
    }

    fun validateCurrent(time: Long = now()) {
        // Accepts sent from 60 before to 30 after time, in now() units; at time 1000 that is 940
        // to 1030.
        checkPacket(time - 60 <= sent && sent <= time + 30)
        // Invite and answer need exactly 32 secret bytes, and decline and end must carry none.
        checkPacket(if (kind.givesSecret) secret?.size == 32 else secret == null)
    }

    companion object {
        fun create(id: String, kind: Kind, video: Boolean) = CallSignal(
            uuid(id), kind, video, now(), if (kind.givesSecret) randomBytes(32) else null,
        )

        @Throws(RejectedPacket::class, JSONException::class)
        fun fromJson(value: JSONObject): CallSignal {
            val kind = Kind.entries.firstOrNull {
                // An unknown kind name is rejected rather than mapped to a default.
                it.wireName == value.getString("kind")
            } ?: throw RejectedPacket()
            return CallSignal(
                uuid(value.getString("id")),
                kind,
                value.getBoolean("video"),
                value.getLong("sent"),
                value.optData("secret", 32),
            ).also { it.validateCurrent() }
        }
    }
}
