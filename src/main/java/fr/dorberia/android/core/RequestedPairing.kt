/*
 * Tracks a pairing invitation, an optional secondary peer card and whether it was sent, and
 * round-trips through JSON. enrollment checks an incoming profile packet against that state and
 * returns the opened device roster.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class RequestedPairing(
    val invitation: Invitation,
    val secondary: PeerCard? = null,
    val sent: Boolean = false,
) {
    companion object {
        fun fromJson(value: JSONObject): RequestedPairing = RequestedPairing(
            invitation = Invitation.fromJson(value.getJSONObject("invitation")),
            secondary = value.optJSONObject("secondary")?.let { PeerCard.fromJson(it) },
            sent = value.optBoolean("sent"),
        )
    }

    fun toJson(): JSONObject = json(
        "invitation" to invitation.toJson(),
        "secondary" to secondary?.toJson(),
        "sent" to sent,
    )

    /**
     * This requires an unexpired invitation, a sender matching the invitation peer, an ungrouped
     * "profile" packet and a stored secondary card. The opened roster's secondary and the receiver
     * must both match that card, so a null receiver fails.
     */
    fun enrollment(
        sender: PeerCard,
        receiver: PeerCard?,
        packet: JSONObject,
        time: Long,
    ): DeviceRoster {
        checkPacket(
            invitation.expires > time && invitation.peer.matches(sender) &&
                packet.getString("kind") == "profile" && packet.isNull("group")
        )
        uuid(packet.getString("id"))
        val secondary = secondary ?: throw RejectedPacket()
        return DeviceRoster.open(
            Signed.fromJson(packet.getJSONObject("deviceRoster")),
            invitation.peer,
        ).also { roster ->
            checkPacket(roster.secondary?.matches(secondary) == true && receiver?.matches(secondary) == true)
        }
    }
}
