package fr.dorberia.android.core

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.json.JSONException
import org.json.JSONObject
import java.net.URI

/**
 * An invitation: a signed [PeerCard] plus a [token] and an expiration time.
 */
data class Invitation(val peer: PeerCard, val token: ByteArray, val expires: Long) {
    fun toJson() = json(
        "inviter" to peer.toJson(),
        "token" to token.b64(),
        "expiration" to expires
    )

    /** The https pairing link. */
    fun link(key: Ed25519PrivateKeyParameters): String =
        "https://pairing.example/invitation/#${InvitationCode.encode(this, key, 3)}"

    companion object {
        /**
         * Parse a pairing link, a dorberia:// URI, or bare code.
         *
         * https links need a host and the path /invitation/ or /invitation; the
         * code is taken from the fragment. dorberia links need the host "invite"
         * and carry the code in the path.
         */
        fun parse(raw: String, time: Long = now()): Invitation {
            // The 4096-byte limit counts UTF-8 bytes before trimming, so surrounding whitespace
            // counts toward it.
            checkPacket(raw.toByteArray(Charsets.UTF_8).size <= 4096)
            val value = raw.trim()
            // Text without "://" is read as a bare code. Versions 2 and 3 are accepted, though
            // link() always writes version 3.
            if ("://" !in value) {
                return InvitationCode.decode(value, time, 2..3)
            }

            // Malformed text makes URI throw its own syntax exception, not RejectedPacket.
            val uri = URI(value)
            // No userinfo, query or explicit port.
            checkPacket(uri.rawUserInfo == null && uri.rawQuery == null && uri.port == -1)
            val scheme = uri.scheme?.lowercase()
            val code = if (scheme == "https") {
                // Any non-empty host passes. Only the path is checked, and the code must sit in
                // the fragment.
                checkPacket(!uri.host.isNullOrEmpty() && uri.rawPath in listOf("/invitation/", "/invitation"))
                uri.rawFragment ?: throw RejectedPacket()
            } else {
                if (scheme != "dorberia") throw RejectedPacket()
                checkPacket(uri.host == "invite" && uri.rawFragment == null && uri.rawPath!!.startsWith("/"))
                uri.rawPath!!.drop(1)
            }
            return InvitationCode.decode(code, time, 2..3)
        }

        @Throws(JSONException::class)
        fun fromJson(data: JSONObject) = Invitation(
            peer = PeerCard.fromJson(data.getJSONObject("inviter")),
            token = data.getData("token", 32),
            expires = data.getLong("expiration")
        )
    }
}
