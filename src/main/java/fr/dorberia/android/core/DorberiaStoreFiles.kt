package fr.dorberia.android.core

import org.json.JSONObject

/*
 * A message with a file travels as one delivery of several steps: each step is the message payload plus
 * "index" and "data" (one chunk of the file, base64), sent in order from Delivery.position, so the disk never
 * holds chunk bytes. The receiver keeps the chunks under a local copy of the ref (an IncomingFile in
 * disk.transfers) and shows the message once every chunk is in and the whole matches the ref's sha256.
 * A receiver that finds chunks missing after the last one asks again with {"kind":"resend","id","from"}.
 * A message mirrored to the own linked device ("deviceRecord") brings its file the same way, the ref in its "record".
 */

/** The message payload a peer receives. */
internal fun DorberiaMessage.payload(): JSONObject = json(
    "kind" to "message", "id" to id, "text" to text, "time" to time,
    "reply" to reply, "sticker" to sticker?.wireName(),
    "file" to attachment?.toJson(), "voiceDuration" to voiceDuration,
)

private fun Delivery.file(): AttachmentRef? = (payload.optJSONObject("record") ?: payload).optJSONObject("file")?.let(AttachmentRef::fromJson)

/** What the next step of a delivery sends: its payload, with the chunk at position for a file. */
internal fun DorberiaStore.stepBytes(delivery: Delivery): ByteArray {
    val ref = delivery.file()?.takeIf { delivery.position < it.count } ?: return delivery.payload.toBytes()
    val chunk = attachmentVault.readChunk(ref, delivery.position)
    return try {
        JSONObject(delivery.payload.toString()).put("index", delivery.position).put("data", chunk.b64()).toBytes()
    } finally {
        chunk.fill(0)
    }
}

/** A step was accepted: the delivery goes on with the next chunk, or is done. Lock held. */
internal fun DorberiaStore.sentStep(delivery: Delivery): ChatDisk =
    if (delivery.position + 1 >= (delivery.file()?.count ?: 0)) disk.acknowledgeDelivery(delivery)
    else disk.copy(outgoing = disk.outgoing.map { if (it.id == delivery.id) it.copy(position = delivery.position + 1) else it })

/**
 * Stores one chunk of an incoming file. Returns the next disk and, once the file is whole and verified, the
 * message to show with its local attachment. A file that does not match its hash is dropped and refused. Lock held.
 */
internal fun DorberiaStore.receiveChunk(
    base: ChatDisk, contact: PeerCard, key: String, threadID: String, group: String?,
    message: DorberiaMessage, remote: AttachmentRef, json: JSONObject,
): Pair<ChatDisk, DorberiaMessage?> {
    val transfer = base.transfers[key]?.also { checkPacket(it.thread == threadID && it.remote.sameContents(remote)) }
        ?: IncomingFile(threadID, remote, message.copy(attachment = remote.localCopy()))
    val local = transfer.message.attachment!!
    val index = if (remote.count == 0) null else json.getInt("index")
    val received = index?.let {
        attachmentVault.putChunk(local, it, json.getData("data", remote.length(it)))
        transfer.received + it
    } ?: transfer.received
    if (received.size < remote.count) {
        val next = base.copy(transfers = base.transfers + (key to transfer.copy(received = received, touched = now())))
        // The sender goes in order, so gaps left after its last chunk were lost: ask again from the first one.
        if (index != remote.count - 1) return next to null
        val from = (0 until remote.count).first { it !in received }
        return next.queue(listOf(contact.id), threadID) { json("kind" to "resend", "id" to message.id, "from" to from, "group" to group) } to null
    }
    try {
        attachmentVault.verify(local)
    } catch (error: Exception) {
        attachmentVault.remove(local)
        if (key in disk.transfers) commit(disk.copy(transfers = disk.transfers - key))
        throw RejectedPacket()
    }
    return base.copy(transfers = base.transfers - key) to transfer.message
}

/** Drops an incoming file and its chunks. Lock held. */
internal fun DorberiaStore.dropTransfer(key: String): ChatDisk {
    val transfer = disk.transfers[key] ?: return disk
    attachmentVault.remove(transfer.message.attachment!!)
    return disk.copy(transfers = disk.transfers - key)
}

/** The peer lost chunks of a file this device sent: the message goes to it again from the first missing chunk. Lock held. */
internal fun DorberiaStore.resendFile(peer: PeerCard, contact: PeerCard, threadID: String, json: JSONObject): ChatDisk {
    val thread = disk.thread(threadID)
    val id = uuid(json.getString("id"))
    val message = thread.messages.firstOrNull { it.id == id && it.outgoing } ?: return disk
    val from = json.getInt("from")
    checkPacket(from in 0 until (message.attachment?.count ?: 0) && contact.id in recipients(thread))
    val payload = message.payload().apply { thread.group?.let { put("group", it.id) } }
    return disk.copy(outgoing = disk.outgoing + Delivery(
        id = uid(), peer = contact.id, thread = threadID, payload = payload, position = from,
        endpoint = peer.id.takeIf { it != contact.id },
    ))
}
