/*
 * Holds the whole persisted chat state as one immutable snapshot and converts it to and from a
 * JSON object. Changes such as delivery acknowledgements return an updated copy rather than
 * mutating it. toJson writes each field through its own type's serializer, and fromJson reads them
 * back into the same shape. fromJson requires the invitations and consumed objects, while most
 * other entries are optional and fall back to the constructor defaults.
 */
package fr.dorberia.android.core

import org.json.JSONArray
import org.json.JSONObject

internal data class ChatDisk(
    val profile: DorberiaProfile? = null,
    val threads: List<DorberiaThread> = emptyList(),
    val peers: Map<String, PeerCard> = emptyMap(),
    val outgoing: List<Delivery> = emptyList(),
    val pending: List<Invitation> = emptyList(),
    val invitations: Map<String, Long> = emptyMap(),
    val consumed: Map<String, Consumed> = emptyMap(),
    val blocked: Set<String> = emptySet(),
    val seen: List<String> = emptyList(),
    val transfers: Map<String, IncomingFile> = emptyMap(),
    val push: PushDirectory = PushDirectory(),
    val shareReadReceipts: Boolean = true,
    val shareTyping: Boolean = true,
    val issuedPairing: IssuedPairing? = null,
    val requestedPairing: RequestedPairing? = null,
    val ownRoster: DeviceRoster? = null,
    val peerRosters: Map<String, DeviceRoster> = emptyMap(),
    val deviceHistory: List<DeviceMirror> = emptyList(),
    val deviceDeleted: List<String> = emptyList(),
    val revokedDevice: PeerCard? = null,
    val deviceReady: Boolean = false,
    val deviceProvisioned: Boolean = false,
) {
    /**
     * Maps such as peers and peerRosters are written as arrays of their values, so their keys must
     * be derivable from each value when read back. ownRoster and peerRosters keep only their
     * signed part. Empty lists and false device flags are handed over as null instead of empty or
     * false values, and fromJson turns a missing entry back into the same default.
     */
    fun toJson(): JSONObject = json(
        "profile" to profile?.toJson(),
        "threads" to JSONArray(threads.map(DorberiaThread::toJson)),
        "peers" to JSONArray(peers.values.map(PeerCard::toJson)),
        "outgoing" to JSONArray(outgoing.map(Delivery::toJson)),
        "pending" to JSONArray(pending.map(Invitation::toJson)),
        "invitations" to JSONObject(invitations),
        "consumed" to JSONObject(consumed.mapValues { it.value.toJson() }),
        "blocked" to JSONArray(blocked),
        "seen" to JSONArray(seen),
        "transfers" to JSONObject(transfers.mapValues { it.value.toJson() }),
        "push" to push.toJson(),
        "shareReadReceipts" to shareReadReceipts,
        "shareTyping" to shareTyping,
        "issuedPairing" to issuedPairing?.toJson(),
        "requestedPairing" to requestedPairing?.toJson(),
        "ownRoster" to ownRoster?.signed?.toJson(),
        "peerRosters" to peerRosters.values.takeIf(Collection<*>::isNotEmpty)?.let { rosters ->
            JSONArray(rosters.map { it.signed.toJson() })
        },
        "deviceHistory" to deviceHistory.takeIf(List<*>::isNotEmpty)?.let { records ->
            JSONArray(records.map(DeviceMirror::toJson))
        },
        "deviceDeleted" to deviceDeleted.takeIf(List<*>::isNotEmpty)?.let(::JSONArray),
        "revokedDevice" to revokedDevice?.toJson(),
        "deviceReady" to deviceReady.takeIf { it },
        "deviceProvisioned" to deviceProvisioned.takeIf { it },
    )

    companion object {
        // Missing invitations or consumed objects make getJSONObject throw a JSONException, so
        // such input fails as a whole. Peers are re-keyed by PeerCard.id and rosters by
        // primary.id, and a later duplicate id replaces an earlier one. Missing share flags
        // default to true and missing device flags to false.
        fun fromJson(value: JSONObject): ChatDisk = ChatDisk(
            profile = value.optJSONObject("profile")?.let {
                // Unlike the other fields, the profile is rebuilt inline from its name and avatar
                // rather than through a fromJson method.
                DorberiaProfile(it.getString("name"), it.getInt("avatar"))
            },
            threads = value.array("threads").map(DorberiaThread::fromJson),
            peers = value.array("peers").map(PeerCard::fromJson).associateBy(PeerCard::id),
            outgoing = value.array("outgoing").map(Delivery::fromJson),
            pending = value.array("pending").map(Invitation::fromJson),
            invitations = value.getJSONObject("invitations").let { json ->
                json.keys().asSequence().associateWith(json::getLong)
            },
            consumed = value.getJSONObject("consumed").let { json ->
                json.keys().asSequence().associateWith { key -> Consumed.fromJson(json.getJSONObject(key)) }
            },
            blocked = value.strings("blocked").toSet(),
            seen = value.strings("seen"),
            transfers = value.optJSONObject("transfers")?.let { json ->
                json.keys().asSequence().associateWith { key -> IncomingFile.fromJson(json.getJSONObject(key)) }
            } ?: emptyMap(),
            push = value.optJSONObject("push")?.let(PushDirectory::fromJson) ?: PushDirectory(),
            shareReadReceipts = value.optBoolean("shareReadReceipts", true),
            shareTyping = value.optBoolean("shareTyping", true),
            issuedPairing = value.optJSONObject("issuedPairing")?.let(IssuedPairing::fromJson),
            requestedPairing = value.optJSONObject("requestedPairing")?.let(RequestedPairing::fromJson),
            ownRoster = value.optJSONObject("ownRoster")?.let(DeviceRoster::fromJson),
            peerRosters = value.optJSONArray("peerRosters")?.let { array ->
                (0 until array.length()).map { DeviceRoster.fromJson(array.getJSONObject(it)) }
                    .associateBy { it.primary.id }
            } ?: emptyMap(),
            deviceHistory = value.optJSONArray("deviceHistory")?.let { array ->
                (0 until array.length()).map { DeviceMirror.fromJson(array.getJSONObject(it)) }
            } ?: emptyList(),
            deviceDeleted = value.optJSONArray("deviceDeleted")?.let { array ->
                (0 until array.length()).map(array::getString)
            } ?: emptyList(),
            revokedDevice = value.optJSONObject("revokedDevice")?.let(PeerCard::fromJson),
            deviceReady = value.optBoolean("deviceReady"),
            deviceProvisioned = value.optBoolean("deviceProvisioned"),
        )
    }

    /**
     * Takes one acknowledged delivery off the outgoing queue and, for a message payload, may mark
     * the matching queued outgoing message as delivered in its thread.
     */
    fun acknowledgeDelivery(delivery: Delivery): ChatDisk {
        // Drops every queued entry with this id, and an unknown id leaves the queue unchanged.
        val remainingOutgoing = outgoing.filterNot { it.id == delivery.id }
        // Deliveries of any kind other than message only leave the queue, and no thread is
        // touched.
        if (delivery.payload.optString("kind") != "message") {
            return copy(outgoing = remainingOutgoing)
        }

        // A message payload without an id makes getString throw here, after the queue was already
        // filtered but before any copy is returned.
        val messageId = delivery.payload.getString("id")
        val updatedThreads = threads.map { thread ->
            if (thread.id != delivery.thread) return@map thread
            // Checked against the queue after this delivery was removed. For example, a group
            // message fanned out as three deliveries stays QUEUED after the first and second
            // acknowledgements, and turns DELIVERED only when the third finds no sibling left.
            if (thread.isGroup && remainingOutgoing.any {
                    it.thread == thread.id &&
                        it.payload.optString("kind") == "message" &&
                        it.payload.optString("id") == messageId
                }
            ) {
                // Fanout is still in progress. One recipient acknowledging must not
                // make the whole group message appear delivered.
                return@map thread
            }

            // Only outgoing messages still QUEUED change status, so repeated acknowledgements
            // leave an already delivered message as it is.
            thread.copy(
                messages = thread.messages.map { message ->
                    if (message.id == messageId &&
                        message.outgoing &&
                        message.status == DeliveryStatus.QUEUED
                    ) message.copy(status = DeliveryStatus.DELIVERED) else message
                },
            )
        }
        // Thread and queue updates go into one copy, so the returned snapshot stays consistent.
        return copy(threads = updatedThreads, outgoing = remainingOutgoing)
    }
}
