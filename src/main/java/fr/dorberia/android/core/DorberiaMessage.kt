/*
 * Holds one chat message and converts it to and from a JSONObject. toJson writes each field under
 * its property name, and the companion's fromJson reads the same keys back, so both sides must
 * keep matching keys and encodings.
 */
package fr.dorberia.android.core

import org.json.JSONObject

data class DorberiaMessage(
    val id: String,
    val text: String,
    val outgoing: Boolean,
    val status: DeliveryStatus,
    val time: Long,
    val sender: String? = null,
    val reply: String? = null,
    val reaction: String? = null,
    val edited: Boolean = false,
    val attachment: AttachmentRef? = null,
    val voiceDuration: Int? = null,
    val sticker: DorberiaSticker? = null,
    val readByPeer: Boolean = false,
    internal val unreadForReceipt: Boolean = false,
) {
    /**
     * Status is written as its enum name and the sticker as its lowercase wire name. readByPeer
     * and unreadForReceipt pass null instead of false, while edited is written as is.
     */
    internal fun toJson(): JSONObject =
        json(
            "id" to id,
            "text" to text,
            "outgoing" to outgoing,
            "status" to status.name,
            "time" to time,
            "sender" to sender,
            "reply" to reply,
            "reaction" to reaction,
            "edited" to edited,
            "attachment" to attachment?.toJson(),
            "voiceDuration" to voiceDuration,
            "sticker" to sticker?.wireName(),
            "readByPeer" to readByPeer.takeIf { it },
            "unreadForReceipt" to unreadForReceipt.takeIf { it },
        )

    companion object {
        // A missing id, text, outgoing, status or time makes the org.json getters throw, and an
        // unknown status name makes valueOf throw. Absent booleans read as false, and an unknown
        // sticker name throws RejectedPacket.
        fun fromJson(data: JSONObject): DorberiaMessage =
            DorberiaMessage(
                id = data.getString("id"),
                text = data.getString("text"),
                outgoing = data.getBoolean("outgoing"),
                status = DeliveryStatus.valueOf(data.getString("status")),
                time = data.getLong("time"),
                sender = data.optStringOrNull("sender"),
                reply = data.optStringOrNull("reply"),
                reaction = data.optStringOrNull("reaction"),
                edited = data.optBoolean("edited"),
                attachment = data.optJSONObject("attachment")?.let { AttachmentRef.fromJson(it) },
                voiceDuration = data.optIntOrNull("voiceDuration"),
                sticker = data.optStringOrNull("sticker")?.let { DorberiaSticker.fromWire(it) },
                readByPeer = data.optBoolean("readByPeer"),
                unreadForReceipt = data.optBoolean("unreadForReceipt"),
            )
    }
}
