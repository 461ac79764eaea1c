package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Linked devices. The kinds the two devices of one account send each other, the same on both ends:
// - "profile": name, avatar and the signed roster. It enrols a waiting secondary; a newer roster
//   without the secondary revokes it. Contacts get the same packet and learn the roster from it.
// - "deviceThread": a thread's snapshot (DeviceThread). From the primary it may add the thread with
//   its cards and rosters; from the secondary it only sets an existing thread's pin, archive, mute
//   and receipts, or adds the notes: contacts, groups, blocking and the profile stay on the primary.
// - "deviceRecord": one message (deviceRecord/deviceMessage), put in place of its copy by id.
// - "deviceDelete": a message deleted on the other device (deleteLinkedRecord).
// - "deviceReady": the primary's history has all been handed over.
// Whatever a commit changes in the threads is staged in ChatDisk.deviceHistory; each staged record
// is built from the disk of the moment it is handed to the queue, one at a time.

/** The other device of this account while the two are linked. Lock held. */
internal fun DorberiaStore.linkedDevice(source: ChatDisk = disk): PeerCard? {
    val roster = source.ownRoster ?: return null
    val me = deviceID()
    if (source.revokedDevice?.id == me) return null
    return roster.secondary?.let { listOf(roster.primary, it) }?.firstOrNull { it.id != me }
}

/** An own device a delivery may go to: the linked one, or the one just unlinked, to tell it. Lock held. */
internal fun DorberiaStore.ownDevice(id: String): PeerCard? =
    linkedDevice()?.takeIf { it.id == id } ?: disk.revokedDevice?.takeIf { it.id == id && it.id != deviceID() }

/** The profile packet carrying this account's roster. Lock held. */
internal fun DorberiaStore.rosterPacket(roster: DeviceRoster): JSONObject {
    val profile = disk.profile ?: throw RejectedPacket()
    return json("kind" to "profile", "id" to uid(), "name" to profile.name, "avatar" to profile.avatar, "deviceRoster" to roster.signed.toJson())
}

/** Every thread and message, staged for a newly linked secondary. */
internal fun ChatDisk.stageHistory(): ChatDisk = copy(deviceHistory = threads.filter { it.restoredSource == null }.flatMap { thread ->
    listOf(DeviceMirror(uid(), thread.id)) + thread.messages.map { DeviceMirror(uid(), thread.id, it.id) }
})

/** The scanning device opens to the primary with the pairing token; then both show the code. */
internal suspend fun DorberiaStore.sendPairing(protocol: PeerProtocol, invitation: Invitation) {
    fun current() = disk.requestedPairing?.takeIf { it.invitation.token.contentEquals(invitation.token) }
    protocol.send(invitation.peer, ByteArray(0), invitation = invitation.token) { mutex.withLock { current()?.sent == false } }
    mutex.withLock {
        val requested = current() ?: return
        commit(disk.copy(requestedPairing = requested.copy(secondary = local ?: throw RejectedPacket(), sent = true)))
    }
}

/** A packet from this account's other device, or from the primary a waiting secondary scanned. Lock held. */
internal fun DorberiaStore.fromOwnDevice(peer: PeerCard): Boolean =
    linkedDevice()?.matches(peer) == true || disk.requestedPairing?.invitation?.peer?.matches(peer) == true

/** Lock held. */
internal fun DorberiaStore.receiveDevice(peer: PeerCard, json: JSONObject): Boolean {
    val kind = json.getString("kind")
    if (kind != "profile" && linkedDevice()?.matches(peer) != true) return false
    var removed = emptyList<AttachmentRef>()
    val next = when (kind) {
        "profile" -> receiveRoster(peer, json)
        "deviceThread" -> receiveThread(peer, json.getJSONObject("thread"))
        "deviceRecord" -> receiveRecord(peer, json)
        "deviceDelete" -> disk.deleteLinkedRecord(json.getString("thread"), uuid(json.getString("id"))).also { removed = it.second }.first
        "deviceReady" -> disk.copy(deviceReady = true)
        else -> return false
    }
    if (next != disk) commit(next, stage = false)
    removed.forEach(attachmentVault::remove)
    return true
}

/** Enrolment of a waiting secondary, or a newer roster of its primary; one without this device revokes it. */
private fun DorberiaStore.receiveRoster(peer: PeerCard, json: JSONObject): ChatDisk {
    val profile = DorberiaProfile(json.getString("name"), json.getInt("avatar")).also { validateProfile(it.name, it.avatar) }
    val requested = disk.requestedPairing
    if (requested != null && disk.ownRoster == null) {
        val roster = requested.enrollment(peer, local, json, now())
        return disk.copy(profile = profile, ownRoster = roster, requestedPairing = null, deviceReady = false)
    }
    val own = disk.ownRoster ?: throw RejectedPacket()
    checkPacket(own.primary.matches(peer))
    val roster = DeviceRoster.open(Signed.fromJson(json.getJSONObject("deviceRoster")), own.primary)
    if (roster.revision < own.revision) return disk
    if (roster.secondary?.id == deviceID()) return disk.copy(profile = profile, ownRoster = roster)
    // Revoked: the conversations stay, read only, and nothing more is sent.
    return disk.copy(ownRoster = roster, revokedDevice = own.secondary, outgoing = emptyList(), deviceHistory = emptyList())
}

private fun DorberiaStore.receiveThread(peer: PeerCard, value: JSONObject): ChatDisk {
    val account = disk.ownRoster?.primary ?: throw RejectedPacket()
    val thread = DeviceThread.decode(value, account)
    val fromPrimary = peer.id == account.id
    val existing = disk.threads.firstOrNull { it.id == thread.id }
    checkPacket(existing != null || fromPrimary || thread.notes)
    val meta = thread.metadata
    val title = meta.optStringOrNull("title")
    var updated = (existing ?: DorberiaThread(id = thread.id, title = title ?: thread.peer?.name ?: thread.group?.title ?: throw RejectedPacket(),
        avatar = thread.peer?.avatar, localOnly = thread.notes, group = thread.group, supportsActivity = thread.peer != null))
        .copy(pinned = meta.optBoolean("pinned"), archived = meta.optBoolean("archived"), muted = meta.optBoolean("muted"),
            shareReadReceipts = !meta.optBoolean("readReceiptsDisabled"))
    if (fromPrimary) updated = updated.copy(title = title ?: updated.title, avatar = thread.peer?.avatar ?: updated.avatar,
        group = thread.group ?: updated.group, blocked = meta.optBoolean("blocked"))
    val threads = if (existing == null) disk.threads + updated else disk.threads.map { if (it.id == thread.id) updated else it }
    if (!fromPrimary) return disk.copy(threads = threads)
    var next = disk.copy(
        threads = threads,
        peers = disk.peers + (thread.cards + listOfNotNull(thread.peer)).filter { it.id != deviceID() }.associateBy(PeerCard::id),
        blocked = if (updated.blocked) disk.blocked + thread.id else disk.blocked - thread.id,
        outgoing = if (updated.blocked) disk.outgoing.filterNot { it.peer == thread.id } else disk.outgoing,
    )
    for (roster in thread.deviceRosters) next = runCatching { acceptPeerRoster(next, roster, ownID(), deviceID()) }.getOrDefault(next)
    return next
}

/** A record with a file waits for its chunks, as a received message does, unless this device has that file already. */
private fun DorberiaStore.receiveRecord(peer: PeerCard, json: JSONObject): ChatDisk {
    val threadID = json.getString("thread")
    val id = uuid(json.getString("id"))
    if (disk.isLinkedDeletion(threadID, id)) return disk
    val record = json.getJSONObject("record").deviceMessage(id)
    val old = disk.thread(threadID).messages.firstOrNull { it.id == id }?.attachment
    val remote = record.attachment
    val key = "${peer.id}/$id"
    val (next, message) = when {
        remote == null -> disk to record
        old != null && old.sameContents(remote.copy(id = old.id)) -> dropTransfer(key) to record.copy(attachment = old)
        else -> receiveChunk(disk, peer, key, threadID, null, record, remote, json)
    }
    if (message == null) return next
    return next.copy(threads = next.threads.map { if (it.id == threadID) finishDeviceRecord(it, message) else it })
}

/** Puts a mirrored message in place of its copy, in time order; reading on either device only clears the unread mark. */
private fun finishDeviceRecord(thread: DorberiaThread, record: DorberiaMessage): DorberiaThread {
    val old = thread.messages.firstOrNull { it.id == record.id }
    val message = if (old == null) record
        else record.copy(status = if (old.outgoing) old.status else record.status, unreadForReceipt = old.unreadForReceipt && record.unreadForReceipt)
    val unread = (if (message.unreadForReceipt) 1 else 0) - (if (old?.unreadForReceipt == true) 1 else 0)
    return thread.copy(
        messages = (thread.messages.filterNot { it.id == record.id } + message).sortedWith(MessageTimeComparator()),
        unreadCount = (thread.unreadCount + unread).coerceAtLeast(0),
    )
}

/** What a commit changed, staged for the linked device, then the next staged record handed to the queue. Lock held. */
internal fun DorberiaStore.mirrored(before: ChatDisk, next: ChatDisk, stage: Boolean): ChatDisk {
    val device = linkedDevice(next) ?: return next
    return feed(if (stage) staged(before, next) else next, device)
}

private fun settings(source: ChatDisk, thread: DorberiaThread) = listOf(thread.title, thread.avatar, thread.pinned, thread.archived,
    thread.muted, thread.blocked, thread.shareReadReceipts, thread.group, source.peerRosters[thread.id]?.revision)

private fun DorberiaMessage.record() = deviceRecord(unreadForReceipt).toString()

private fun staged(before: ChatDisk, next: ChatDisk): ChatDisk {
    if (before.threads == next.threads && before.peerRosters == next.peerRosters) return next
    val old = before.threads.associateBy { it.id }
    val added = mutableListOf<DeviceMirror>()
    val deleted = mutableListOf<String>()
    for (thread in next.threads.filter { it.restoredSource == null }) {
        val was = old[thread.id]
        if (was == null || settings(before, was) != settings(next, thread)) added += DeviceMirror(uid(), thread.id)
        if (was == thread) continue
        val previous = was?.messages?.associateBy { it.id }.orEmpty()
        thread.messages.filter { message -> previous[message.id].let { it != message && it?.record() != message.record() } }
            // A change of a message the other device has already goes without its file's chunks.
            .forEach { added += DeviceMirror(uid(), thread.id, it.id, if (it.id in previous) it.attachment?.count ?: 0 else 0) }
        val kept = thread.messages.map { it.id }.toSet()
        previous.keys.filter { it !in kept }.forEach { added += DeviceMirror(uid(), thread.id, it); deleted += "${thread.id}/$it" }
    }
    // A record staged and not yet handed over is built later from the disk of that moment, so once is enough.
    val waiting = next.deviceHistory.map { StagedThreadProperty[it] to it.message }.toSet()
    return next.copy(
        deviceHistory = next.deviceHistory + added.filter { (it.thread to it.message) !in waiting },
        deviceDeleted = (next.deviceDeleted + deleted).takeLast(30_000),
    )
}

private fun feed(source: ChatDisk, device: PeerCard): ChatDisk {
    if (source.outgoing.any { PendingPeerProperty[it] == device.id }) return source
    var next = source
    while (next.deviceHistory.isNotEmpty()) {
        val mirror = next.deviceHistory.first()
        next = next.copy(deviceHistory = next.deviceHistory.drop(1))
        val payload = runCatching { mirrorPayload(next, mirror) }.getOrNull() ?: continue
        return next.copy(outgoing = next.outgoing + Delivery(mirror.job, device.id, mirror.thread, payload, mirror.position))
    }
    // The primary tells its secondary once the whole history is on its way.
    if (next.deviceReady || next.ownRoster?.primary?.id == device.id) return next
    return next.copy(deviceReady = true, outgoing = next.outgoing + Delivery(uid(), device.id, device.id, json("kind" to "deviceReady")))
}

private fun mirrorPayload(source: ChatDisk, mirror: DeviceMirror): JSONObject? {
    val thread = source.threads.firstOrNull { it.id == mirror.thread } ?: return null
    val id = mirror.message ?: return json("kind" to "deviceThread",
        "thread" to DeviceThread.encode(thread, source.peers, source.ownRoster!!.primary, source.peerRosters))
    val message = thread.messages.firstOrNull { it.id == id } ?: return json("kind" to "deviceDelete", "thread" to thread.id, "id" to id)
    return json("kind" to "deviceRecord", "thread" to thread.id, "id" to id, "record" to message.deviceRecord(message.unreadForReceipt))
}
