/*
 * Runs a two-round signed and sealed exchange between peers. The sender posts an "open" request.
 * The recipient answers with an "offer" that carries a fresh one-time public key and a delivery
 * id. The sender seals its signed payload to that key as a "delivery". The recipient returns a
 * "receipt" that binds a hash of that ciphertext and whether it was accepted. send drives the
 * sender side through query and the injected exchange function, while handle dispatches incoming
 * frames to offer or deliver. Those two share the mutex-guarded requests and offers maps, and
 * setLocal must run first or send throws and handle returns null.
 */
package fr.dorberia.android.core

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class PeerProtocol(
    private val identity: LocalIdentity,
    private val directory: PeerDirectory,
    private val exchange: suspend (payload: ByteArray, onion: String, timeoutMillis: Long, transferBudgetMillis: Long?) -> ByteArray
) {

    private val mutex = Mutex()
    @Volatile private var local: PeerCard? = null
    /**
     * Request id to the now() value when it was accepted, kept for replay rejection and pruned
     * after 180 units.
     */
    private val requests = mutableMapOf<String, Long>()
    /**
     * Delivery id to its pending offer; at most 32 are held, each dropping out after 90 units.
     */
    private val offers = mutableMapOf<String, PendingOffer>()

    fun setLocal(card: PeerCard) { local = card }

    suspend fun send(
        peer: PeerCard, payload: ByteArray, invitation: ByteArray? = null, fastOpen: Boolean = false,
        expiresAtNanos: Long? = null, stillAllowed: suspend () -> Boolean = { true }
    ) {
        val local = local ?: throw RejectedPacket()
        peer.validate()
        checkPacket(local.id != peer.id && payload.size <= MAX_PAYLOAD)
        // Either a non-empty payload with no invitation, or an empty payload with a 32-byte
        // invitation token; deliver checks the same pairing on the receiving side.
        checkPacket((payload.isEmpty()) == (invitation != null) && (invitation == null || invitation.size == 32))
        checkPacket(stillAllowed())

        val requestId = uid()
        val request = json("id" to requestId, "sender" to local.toJson(), "recipient" to peer.id,
            "token" to invitation?.b64(), "time" to now(),
            "pushRoute" to directory.ownPushRoute(peer))
        // fastOpen shortens the open timeout from 45,000 to 7,000 ms, and query may cap it further
        // by the expiry.
        val offerPacket = query(Packet("open", signAndSeal(request, peer, "open")), peer,
            if (fastOpen) 7_000L else 45_000L, expiresAtNanos)
        // An offer carries no outer id because the delivery id travels only inside the sealed
        // body.
        checkPacket(offerPacket.kind == "offer" && offerPacket.id == null && offerPacket.ciphertext.size <= 4_096)

        val offer = openSigned(offerPacket, peer, "offer")
        // Ties the offer to this exact request, so an offer answering a different request is
        // refused.
        checkPacket(uuid(offer.getString("request")) == requestId)
        checkPacket(offer.getString("sender") == peer.id && offer.getString("recipient") == local.id)
        checkPacket(stillAllowed())

        val deliveryId = uuid(offer.getString("offer"))
        // The signing label embeds the delivery id, so this signature cannot be replayed for
        // another delivery.
        val signedPayload = Signed.sign(payload, identity.signing, "delivery/2/$deliveryId")
        val deliveryPacket = Packet("delivery", HybridHpke.seal(
            signedPayload.toJson().toBytes(), offer.getData("key", 1_216), context("delivery"), aad(deliveryId)
        ), deliveryId)

        val receipt = try {
            query(deliveryPacket, peer, expiresAtNanos = expiresAtNanos)
        } catch (_: OnionUnreachable) {
            throw RetryTransfer()
        }
        checkPacket(receipt.kind == "receipt" && receipt.id == deliveryId && receipt.ciphertext.size <= 4_096)
        val signedReceipt = openSigned(receipt, peer, "receipt")
        // The receipt must name this delivery and hash exactly the ciphertext that was sent.
        checkPacket(uuid(signedReceipt.getString("offer")) == deliveryId &&
            signedReceipt.getData("ciphertextHash", 32).contentEquals(deliveryPacket.ciphertext.hash()))
        // Any value other than boolean true counts as a decline, and the peer's push route is only
        // learned after acceptance.
        if (signedReceipt["accepted"] != true) throw PeerDeclined()
        pushRoute(offer.opt("pushRoute") as? String)?.let { directory.learnedPushRoute(peer, it) }
    }

    /**
     * Returns the encoded reply, or null for unknown kinds, no local card, or any failure;
     * cancellation is rethrown so coroutine cancellation still propagates.
     */
    suspend fun handle(frame: ByteArray): ByteArray? { return try {
        val local = local ?: return null
        val packet = Packet.parse(frame)
        when (packet.kind) {
            "open" -> offer(packet, local)
            "delivery" -> deliver(packet)
            else -> return null
        }.encode()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null                                              // rejected frames get no reply
    } }

    /**
     * The whole check-and-record runs under the mutex so pruning, the limits and the inserts see
     * one consistent state.
     */
    private suspend fun offer(packet: Packet, local: PeerCard): Packet = mutex.withLock {
        checkPacket(packet.id == null && packet.ciphertext.size <= 4_096)
        val sealed = Signed.fromJson(
            identity.encryption.open(packet.box, context("open")).fromJson()
        )
        val request = sealed.body.fromJson()
        val sender = PeerCard.fromJson(request.getJSONObject("sender"))
        // The signature is checked against the key in the sender card carried inside the request
        // itself.
        sealed.verify(sender.signing, "open")
        val requestId = uuid(request.getString("id"))
        val token = request.optData("token", 32)
        val instant = now()
        // At instant 1,000 this drops requests stamped at or before 820 and offers at or before
        // 910.
        requests.entries.removeAll { it.value <= instant - 180 }
        offers.entries.removeAll { it.value.time <= instant - 90 }
        checkPacket(request.getString("recipient") == local.id && sender.id != local.id)
        val time = request.getLong("time")
        // Requests are remembered for 180 units, twice the 90-unit clock tolerance, so a replayed
        // id inside the window still hits the duplicate check below.
        checkPacket(instant - 90 <= time && time <= instant + 90)
        checkPacket(requestId !in requests && requests.size < 1_024 && offers.size < 32)
        checkPacket(directory.permits(sender, token))

        val deliveryId = uid()
        val delivery = HybridHpke.generate()
        val offer = json("request" to requestId, "offer" to deliveryId, "key" to delivery.publicKey.b64(),
            "sender" to local.id, "recipient" to sender.id, "pushRoute" to directory.ownPushRoute(sender))
        val encrypted = signAndSeal(offer, sender, "offer")
        // Both maps are written only after every check and the sealing have succeeded.
        requests[requestId] = instant
        offers[deliveryId] = PendingOffer(
            delivery, sender, token, instant, pushRoute(request.opt("pushRoute") as? String)
        )
        Packet("offer", encrypted)
    }

    private suspend fun deliver(packet: Packet): Packet {
        val deliveryId = packet.id ?: throw RejectedPacket()
        val offer = mutex.withLock {
            val pending = offers[deliveryId] ?: throw RejectedPacket()
            // Permission is checked again at delivery time, along with the offer's 90-unit
            // lifetime.
            checkPacket(pending.time > now() - 90 && directory.permits(pending.sender, pending.token))
            val signed = Signed.fromJson(
                pending.key.open(packet.box, context("delivery"), aad(deliveryId)).fromJson()
            )
            val payload = signed.verify(pending.sender.signing, "delivery/2/$deliveryId")
            checkPacket(payload.size <= MAX_PAYLOAD && payload.isEmpty() == (pending.token != null))
            // Removal happens only after decryption and verification succeed, so a failed delivery
            // leaves the offer in place.
            offers.remove(deliveryId)        // each offer accepts a single delivery
            pending to payload
        }
        // directory.received runs outside the lock, after the offer is already consumed.
        val accepted = directory.received(offer.first.sender, offer.first.token, offer.second)
        if (accepted) offer.first.pushRoute?.let {
            directory.learnedPushRoute(offer.first.sender, it)
        }
        val body = json("offer" to deliveryId, "ciphertextHash" to packet.ciphertext.hash().b64(),
            "accepted" to accepted)
        return Packet("receipt", signAndSeal(body, offer.first.sender, "receipt", deliveryId), deliveryId)
    }

    private suspend fun query(
        packet: Packet, peer: PeerCard, timeoutMillis: Long = 45_000L, expiresAtNanos: Long? = null
    ): Packet {
        // With an expiry 3,000,000,000 ns away, the quota is 3,000 ms, so the timeout becomes
        // min(45,000, 3,000) = 3,000 and the budget is 3,000.
        val quotaMillis = expiresAtNanos
            ?.let { TimeUnit.NANOSECONDS.toMillis(it - System.nanoTime()) }
        // A deadline that has already passed is rejected before anything is sent.
        checkPacket(quotaMillis == null || quotaMillis > 0)
        val response = exchange(packet.encode(), peer.onion, timeoutMillis.coerceAtMost(quotaMillis ?: timeoutMillis), quotaMillis)
        return Packet.parse(response)
    }

    /**
     * Signs under the label, then seals to the peer's encryption key with the label as context and
     * the optional id as associated data.
     */
    private fun signAndSeal(value: JSONObject, peer: PeerCard, label: String, id: String? = null) =
        HybridHpke.seal(
            Signed.sign(value.toBytes(), identity.signing, label).toJson().toBytes(),
            peer.encryption, context(label), aad(id)
        )

    private fun openSigned(packet: Packet, peer: PeerCard, label: String): JSONObject {
        val sealed = Signed.fromJson(
            identity.encryption.open(packet.box, context(label), aad(packet.id)).fromJson()
        )
        return sealed.verify(peer.signing, label).fromJson()
    }

    private fun context(label: String) = "dorberia/2/$label".toByteArray(Charsets.US_ASCII)
    /**
     * Binds the packet id into the seal; packets without an id use HybridHpke.empty.
     */
    private fun aad(id: String?) = id?.toByteArray(Charsets.US_ASCII) ?: HybridHpke.empty

    private data class PendingOffer(
        val key: HybridHpke.Key,
        val sender: PeerCard,
        val token: ByteArray?,
        val time: Long,
        val pushRoute: String?
    )

    private class Packet(val kind: String, val box: JSONObject, val id: String? = null) {
        val ciphertext: ByteArray

        /**
         * Construction validates the box, reading 1,120-byte encapsulated data and a ciphertext of
         * at least 16 bytes, so any Packet built or parsed has these fields.
         */
        init {
            box.getData("encapsulated", 1_120)
            ciphertext = box.getData("ciphertext")
            checkPacket(ciphertext.size >= 16)
        }

        fun encode() = json("version" to 2, "kind" to kind, "box" to box, "id" to id).toBytes()

        companion object {
            fun parse(value: ByteArray): Packet {
                // Frames must be between 1 and 720,000 bytes before JSON parsing is attempted.
                checkPacket(value.size in 1..720_000)
                val json = value.fromJson()
                checkPacket(json.getInt("version") == 2)
                return Packet(
                    json.getString("kind"),
                    json.getJSONObject("box"),
                    if (json.isNull("id")) null else uuid(json.getString("id"))
                )
            }
        }
    }

    companion object {
        private const val MAX_PAYLOAD = 390_000
    }
}
