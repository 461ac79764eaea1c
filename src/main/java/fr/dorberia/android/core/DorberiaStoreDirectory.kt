/*
 * Serves peer-directory queries from DorberiaStore state, holding the store's mutex for
 * authorization checks, push-route lookups and route learning. Incoming bodies are routed by
 * content: a token goes to invitation admission, call-kind JSON goes to call signalling outside
 * the lock, and anything else is handled under the lock, only for authorized peers.
 */
package fr.dorberia.android.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/** Peer directory backed by the store's state. */
internal class DorberiaStoreDirectory(private val store: DorberiaStore) : PeerDirectory {
    override suspend fun permits(peer: PeerCard, token: ByteArray?): Boolean = store.mutex.withLock {
        store.authorized(peer, token)
    }

    /**
     * Yields null unless the grant is confirmed, push registration has not expired, alerts are
     * ready, and the peer is authorized without a token.
     */
    override suspend fun ownPushRoute(peer: PeerCard): String? = store.mutex.withLock {
        store.disk.push.grants[peer.id]
            ?.takeIf { it.confirmed &&
                store.disk.push.registeredUntil > now() &&
                store.alerts.ready.value &&
                store.authorized(peer, null) }
            ?.route
    }

    override suspend fun learnedPushRoute(peer: PeerCard, route: String) {
        store.mutex.withLock {
            if (!store.enabled || peer.id in store.disk.blocked) return@withLock
            // An unchanged route returns early, so no redundant commit happens.
            if (store.disk.push.learned[peer.id] == route) return@withLock
            // An unknown peer is accepted only if it appears in a still valid invitation.
            val current = if (store.logicalPeer(peer) != null) peer else store.disk.pending
                .firstOrNull { it.peer.id == peer.id && it.expires > now() }?.peer
                ?: return@withLock
            // The invitation's card must also match the incoming card, not just its id.
            if (!current.matches(peer)) return@withLock
            // A failed commit is discarded, and the learned route stays unstored.
            runCatching {
                store.commit(
                    store.disk.copy(
                        push = store.disk.push.copy(learned = store.disk.push.learned + (peer.id to route)),
                    ),
                )
            }
        }
    }

    override suspend fun received(peer: PeerCard, token: ByteArray?, body: ByteArray): Boolean {
        if (token != null) return store.admitInvitation(peer, token)
        return try {
            val json = body.fromJson()
            if (json.getString("kind") == "call") {
                store.receiveCallSignal(peer, json)
            } else store.mutex.withLock {
                if (!store.authorized(peer, null)) return@withLock false
                store.receiveAuthenticated(peer, json)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }
}
