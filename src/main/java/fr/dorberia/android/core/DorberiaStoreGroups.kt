package fr.dorberia.android.core

import org.json.JSONObject

/**
 * A card learned from a group, with no conversation of its own, is heard only in the groups it is a member of:
 * its messages must name such a group. Lock held.
 */
internal fun DorberiaStore.memberOnly(id: String): Boolean =
    disk.threads.none { it.id == id } && disk.threads.any { it.isGroup && id in it.members }

/**
 * A group from its owner, a contact: the group thread is created or updated, and the cards of members this device
 * does not know join peers (see [memberOnly]). A known member must come with a matching card. Lock held.
 */
internal fun DorberiaStore.receiveGroup(contact: PeerCard, json: JSONObject): ChatDisk {
    uuid(json.getString("id"))
    val group = DorberiaGroup.fromJson(json.getJSONObject("group"))
    val own = ownID()
    checkPacket(group.owner == contact.id && own in group.members)
    val cards = json.array("cards").map(PeerCard::fromJson).filter { it.id in group.members && it.id != own }
    checkPacket(cards.all { disk.peers[it.id]?.matches(it) != false })
    val peers = disk.peers + cards.filter { it.id !in disk.peers }.associateBy(PeerCard::id)
    checkPacket(group.members.all { it == own || it in peers })
    val existing = disk.threads.firstOrNull { it.id == group.id }
    checkPacket(existing == null || existing.group?.owner == group.owner)
    val thread = existing?.copy(title = group.title, group = group) ?: DorberiaThread(id = group.id, title = group.title, group = group)
    return disk.copy(peers = peers, threads = if (existing == null) disk.threads + thread else disk.threads.map { if (it === existing) thread else it })
}
