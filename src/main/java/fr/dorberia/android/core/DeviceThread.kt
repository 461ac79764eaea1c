/*
 * Converts a conversation thread to and from a JSON packet, covering the three kinds of thread: a
 * direct peer, a group, or the local notes. encode resolves the thread's peer or group members
 * through the supplied peer map and attaches only the device rosters whose primary card matches a
 * recipient. decode runs checkPacket guards on an incoming object before building a DeviceThread,
 * which keeps the raw JSON as metadata.
 */
package fr.dorberia.android.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DeviceThread private constructor(
    val peer: PeerCard?,
    val group: DorberiaGroup?,
    val cards: List<PeerCard>,
    val notes: Boolean,
    val metadata: JSONObject,
    val deviceRosters: List<DeviceRoster>
) {
    /**
     * Takes the peer id first, then the group id, and falls back to the local notes id.
     */
    val id: String get() = peer?.id ?: group?.id ?: DEVICE_NOTES_ID

    companion object {
        const val DEVICE_NOTES_ID = "local-notes"
        /**
         * On the wire, a notes thread carries this fixed id rather than DEVICE_NOTES_ID.
         */
        private const val NOTES_WIRE_ID = "26F81602-3988-41BD-B143-38EC0D9B7987"

        @Throws(RejectedPacket::class)
        fun encode(
            thread: DorberiaThread,
            peers: Map<String, PeerCard>,
            own: PeerCard,
            deviceRosters: Map<String, DeviceRoster>
        ): JSONObject {
            val group = thread.group
            val notes = thread.id == DEVICE_NOTES_ID
            // A direct thread's id must name a known peer, or encoding throws RejectedPacket.
            val peer = if (notes || group != null) null else peers[thread.id] ?: throw RejectedPacket()
            // The sender is left out of the group cards; any other member missing from peers
            // throws.
            val members = group?.members?.filter { it != own.id }?.map { peers[it] ?: throw RejectedPacket() }
            val recipients = (members.orEmpty() + listOfNotNull(peer))
            // A roster goes out only if its primary matches the recipient's current card, so a
            // stale roster for peer a is dropped.
            val rosters = recipients.mapNotNull { card -> deviceRosters[card.id]?.takeIf { it.primary.matches(card) }?.signed?.toJson() }
            return json(
                "id" to (group?.id ?: if (notes) NOTES_WIRE_ID else null),
                "peer" to peer?.toJson(),
                "group" to group?.toJson(),
                "cards" to members?.let { JSONArray(it.map(PeerCard::toJson)) },
                "notes" to if (notes) true else null,
                "deviceRosters" to rosters.takeIf(List<*>::isNotEmpty)?.let { JSONArray(it) },
                "title" to thread.title,
                "pinned" to thread.pinned,
                "archived" to thread.archived,
                "muted" to thread.muted,
                "blocked" to thread.blocked,
                "readReceiptsDisabled" to !thread.shareReadReceipts
            )
        }

        @Throws(JSONException::class)
        fun decode(value: JSONObject, own: PeerCard): DeviceThread {
            val peer = value.optJSONObject("peer")?.let { PeerCard.fromJson(it) }
            val group = value.optJSONObject("group")?.let { DorberiaGroup.fromJson(it) }
            val notes = value.optBoolean("notes")
            // A thread is exactly one of: a direct peer, a group, or the local notes.
            checkPacket(listOf(peer != null, group != null, notes).count { it } == 1)
            checkPacket(peer?.id != own.id)
            value.optStringOrNull("id")?.let(::uuid)
            val cards = if (value.isNull("cards")) emptyList() else {
                val length = value.getJSONArray("cards").length()
                // A non-null cards array must hold 1 to 17 cards.
                checkPacket(length in 1..17)
                value.array("cards").map { PeerCard.fromJson(it) }
            }
            if (group == null) checkPacket(cards.isEmpty()) else {
                val known = cards.associateBy(PeerCard::id)
                checkPacket(known.size == cards.size && own.id in group.members)
                // Example: members {a, b, own} with cards a and b passes; a missing or extra card
                // fails.
                checkPacket((known.keys + own.id) == group.members.toSet())
                known[own.id]?.let { checkPacket(it.matches(own)) }
            }
            value.optStringOrNull("title")?.let {
                // The limit is 200 bytes of the default UTF-8 encoding, not 200 characters.
                checkPacket(it.isNotBlank() && it.toByteArray().size <= 200)
            }
            val allowed = (cards + listOfNotNull(peer)).associateBy(PeerCard::id)
            val rosters = value.optJSONArray("deviceRosters")?.let { array ->
                checkPacket(array.length() <= allowed.size)
                (0 until array.length()).map { index ->
                    val roster = DeviceRoster.fromJson(array.getJSONObject(index))
                    // Each roster must belong to a listed card with a matching primary and never
                    // to the local device; duplicate owners fail the check below.
                    checkPacket(allowed[roster.primary.id]?.matches(roster.primary) == true && roster.primary.id != own.id)
                    roster
                }.also { checkPacket(it.map { roster -> roster.primary.id }.toSet().size == it.size) }
            }.orEmpty()
            return DeviceThread(peer, group, cards, notes, value, rosters)
        }
    }
}
