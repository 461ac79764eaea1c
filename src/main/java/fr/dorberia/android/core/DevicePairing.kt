/*
 * Merges a peer's signed device roster into a ChatDisk snapshot and returns a new copy, leaving
 * the source unchanged. The roster's primary must match a known peer card that is neither this
 * account nor this device. An older revision is ignored, and an equal revision must carry
 * identical signed bytes. When the secondary device changes, deliveries addressed to the old one
 * are dropped and undirected message-like deliveries are copied for the new one. Queued messages
 * left with no pending delivery are then marked delivered.
 */
package fr.dorberia.android.core

internal fun acceptPeerRoster(
    source: ChatDisk,
    incoming: DeviceRoster,
    ownID: String,
    deviceID: String,
): ChatDisk {
    val peerID = incoming.primary.id
    val card = source.peers[peerID]
    checkPacket(
        card != null &&
                card.matches(incoming.primary) &&
                peerID != ownID &&
                peerID != deviceID
    )
    val existing = source.peerRosters[peerID]
    if (existing != null) {
        // A replayed older revision leaves the snapshot exactly as it was.
        if (incoming.revision < existing.revision) return source
        if (incoming.revision == existing.revision) {
            checkPacket(existing.signed.body.contentEquals(incoming.signed.body))
            return source
        }
    }
    val secondary = incoming.secondary
    if (secondary != null) {
        // The announced secondary device must not collide with any identity already known here.
        checkPacket(
            secondary.id !in setOf(ownID, deviceID) &&
                    secondary.id !in source.peers &&
                    secondary.id !in source.blocked &&
                    secondary.id != source.ownRoster?.secondary?.id &&
                    secondary.id != source.issuedPairing?.candidate?.id &&
                    secondary.id != source.revokedDevice?.id
        )
        // A secondary already listed by another peer's roster is rejected; this peer's own entry
        // is skipped because it may name the same device.
        checkPacket(
            source.peerRosters.none { (primary, roster) ->
                primary != peerID && roster.secondary?.id == secondary.id
            }
        )
    }
    // Secondary device that this roster replaces, if any.
    val previous = existing?.secondary?.takeIf { it.id != secondary?.id }
    var outgoing = if (previous == null) source.outgoing else source.outgoing.filterNot {
        it.peer == peerID && it.endpoint == previous.id
    }
    // Duplicate pending deliveries for the newly announced secondary device.
    val itemsToRedirect = if (secondary == null || secondary.id == existing?.secondary?.id) {
        emptyList()
    } else {
        outgoing.filter {
            it.peer == peerID &&
                    it.endpoint == null &&
                    it.payload.optString("kind") in setOf("group", "message", "edit", "reaction")
        }.map { it.copy(id = uid(), position = 0, alerted = false, endpoint = secondary.id) }
    }
    // This reads source.outgoing rather than the filtered list, because the old device's
    // deliveries have already been removed from that list.
    val obsoleteMessages = previous?.let { oldSecondary ->
        source.outgoing
            .filter {
                it.peer == peerID &&
                        it.endpoint == oldSecondary.id &&
                        it.payload.optString("kind") == "message"
            }
            .map { it.thread to it.payload.getString("id") }
            .toSet()
    }.orEmpty()
    outgoing = outgoing + itemsToRedirect
    // Messages that were only waiting on the dropped device no longer have a pending delivery.
    val resetThreads = if (obsoleteMessages.isEmpty()) source.threads else source.threads.map { thread ->
        thread.copy(messages = thread.messages.map { message ->
            if (
                message.outgoing &&
                message.status == DeliveryStatus.QUEUED &&
                (thread.id to message.id) in obsoleteMessages &&
                outgoing.none {
                    it.thread == thread.id &&
                            it.payload.optString("kind") == "message" &&
                            it.payload.optString("id") == message.id
                }
            ) message.copy(status = DeliveryStatus.DELIVERED) else message
        })
    }
    return source.copy(
        threads = resetThreads,
        outgoing = outgoing,
        push = previous?.let { source.push.copy(learned = source.push.learned - it.id) }
            ?: source.push,
        peerRosters = source.peerRosters + (peerID to incoming),
    )
}
