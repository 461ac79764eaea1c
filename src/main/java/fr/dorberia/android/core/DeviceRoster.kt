/*
 * Creates and opens signed rosters that name a peer's primary device and an optional secondary.
 * sign builds the JSON body, signs it under a fixed context, then passes it back through open, so
 * created and received rosters face the same checks. open bounds the body size, parses the
 * primary, optionally matches it against an expected card, and verifies the signature with that
 * primary's signing key. Only after that does it read the secondary and the revision.
 */
package fr.dorberia.android.core

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.json.JSONObject

data class DeviceRoster(
    val primary: PeerCard,
    val secondary: PeerCard?,
    val revision: Long,
    val signed: Signed,
) {
    companion object {
        private const val CONTEXT = "dorberia/device-roster/1"

        fun sign(
            primary: PeerCard,
            secondary: PeerCard?,
            revision: Long,
            key: Ed25519PrivateKeyParameters,
        ): DeviceRoster {
            val payload = json(
                "primary" to primary.toJson(),
                "secondary" to secondary?.toJson(),
                "revision" to revision,
            )
            return open(
                Signed.sign(payload.toBytes(), key, CONTEXT),
                primary,
            )
        }

        fun open(signed: Signed, expectedPrimary: PeerCard? = null): DeviceRoster {
            checkPacket(signed.body.size in 1..8192)
            val payload = signed.body.fromJson()
            val primary = PeerCard.fromJson(payload.getJSONObject("primary"))
            checkPacket(expectedPrimary == null || primary.matches(expectedPrimary))
            signed.verify(primary.signing, CONTEXT)
            val secondary = payload.optJSONObject("secondary")?.let { PeerCard.fromJson(it) }
            val revision = payload.get("revision")
            // The revision must be a positive integer, so a JSON value of 0 or 1.5 is rejected.
            checkPacket((revision is Int || revision is Long) && (revision as Number).toLong() > 0)
            // Because && binds tighter than ||, all three distinctness checks apply only when a
            // secondary is present.
            checkPacket(
                secondary == null || secondary.id != primary.id &&
                        secondary.onion != primary.onion &&
                        !secondary.encryption.contentEquals(primary.encryption)
            )
            return DeviceRoster(primary, secondary, (revision as Number).toLong(), signed)
        }

        fun fromJson(value: JSONObject) = open(Signed.fromJson(value))
    }
}
