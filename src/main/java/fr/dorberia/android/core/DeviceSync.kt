/*
 * Converts chat messages to and from JSON device records and applies linked deletions to a
 * ChatDisk. deviceMessage checks the record with checkPacket (text and field sizes, sender key,
 * time) before building a message. deleteLinkedRecord also writes a tombstone that
 * isLinkedDeletion checks, so a repeated deletion of the same message changes nothing.
 */
package fr.dorberia.android.core

import org.json.JSONObject

/**
 * The edited, readByPeer and unread flags are written as true or null, never false, and
 * deviceMessage reads them back with optBoolean.
 */
internal fun DorberiaMessage.deviceRecord(unread: Boolean): JSONObject = json(
    "text" to text,
    "outgoing" to outgoing,
    "time" to time,
    "sender" to sender,
    "reply" to reply,
    "reaction" to reaction,
    "edited" to if (edited) true else null,
    "file" to attachment?.toJson(),
    "voiceDuration" to voiceDuration,
    "sticker" to sticker?.wireName(),
    "readByPeer" to if (readByPeer) true else null,
    "unread" to if (unread) true else null,
)

internal fun JSONObject.deviceMessage(id: String): DorberiaMessage {
    val text = getString("text"); val outgoing = getBoolean("outgoing")
    val reply = optStringOrNull("reply"); val reaction = optStringOrNull("reaction"); val sender = optStringOrNull("sender")
    // Size limits are in UTF-8 bytes; the sender must be a canonical 32-byte base64 key.
    checkPacket(text.toByteArray().size <= 16384 && (reply == null || reply.toByteArray().size <= 4096) && (reaction == null || reaction.toByteArray().size <= 32) && (sender == null || sender.unb64(32).b64() == sender))
    // Time must be absent, JSON null or an integer. A fractional value such as 1.5 is rejected,
    // and a missing time falls back to now().
    val rawTime = opt("time"); checkPacket(rawTime == null || rawTime == JSONObject.NULL || rawTime is Int || rawTime is Long)
    // Upper bound is the start of year 10000 in epoch seconds.
    val time = if (rawTime is Number) rawTime.toLong() else now(); checkPacket(time in 0 until 253_402_300_800L)
    // Delivery status is not stored in the record but taken from the direction.
    val status = if (outgoing) DeliveryStatus.DELIVERED else DeliveryStatus.RECEIVED
    return DorberiaMessage(id, text, outgoing, status, time, sender, reply, reaction, optBoolean("edited"),
        optJSONObject("file")?.let(AttachmentRef::fromJson), optIntOrNull("voiceDuration"),
        optStringOrNull("sticker")?.let(DorberiaSticker::fromWire), optBoolean("readByPeer"), optBoolean("unread"))
}

internal fun ChatDisk.isLinkedDeletion(thread: String, message: String) = "$thread/$message" in deviceDeleted

// Returns the updated disk and the attachments that are no longer referenced anywhere.
internal fun ChatDisk.deleteLinkedRecord(threadID: String, messageID: String): Pair<ChatDisk, List<AttachmentRef>> {
    // A tombstoned pair returns the disk unchanged, so replaying a deletion does not throw even if
    // its thread is gone.
    if (isLinkedDeletion(threadID, messageID)) return this to emptyList()
    // An unknown thread rejects the packet, but a missing message is tolerated and still gets a
    // tombstone.
    val thread = threads.firstOrNull { it.id == threadID } ?: throw RejectedPacket()
    val deletedMessage = thread.messages.firstOrNull { it.id == messageID }
    val updated = thread.copy(messages = thread.messages.filterNot { it.id == messageID },
        unreadCount = (thread.unreadCount - if (deletedMessage?.unreadForReceipt == true) 1 else 0).coerceAtLeast(0))
    val linkedTransfers = transfers.filterValues { it.thread == threadID && it.message.id == messageID }
    val next = copy(threads = threads.map { if (it.id == threadID) updated else it },
        transfers = transfers - linkedTransfers.keys,
        outgoing = outgoing.filterNot {
            // Only queued message, edit and reaction packets for this id are dropped. Other kinds
            // stay queued.
            it.thread == threadID && it.payload.optString("id") == messageID &&
                it.payload.optString("kind") in setOf("message", "edit", "reaction")
        },
        deviceHistory = deviceHistory.filterNot { it.thread == threadID && it.message == messageID },
        // Tombstones are capped to the most recent entries.
        deviceDeleted = (deviceDeleted + "$threadID/$messageID").takeLast(30_000))
    // Candidates come from the message and its transfers, deduplicated by id. They are returned
    // only if no remaining message or transfer still references that id.
    val attachments = (listOfNotNull(deletedMessage?.attachment) + linkedTransfers.values.mapNotNull { it.message.attachment }).distinctBy { it.id }
    return next to attachments.filter { ref ->
        next.threads.none { thread -> thread.messages.any { it.attachment?.id == ref.id } } &&
            next.transfers.values.none { it.message.attachment?.id == ref.id }
    }
}
