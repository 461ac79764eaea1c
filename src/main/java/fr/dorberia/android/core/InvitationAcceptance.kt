/*
 * Accepts a pasted invitation. Parsing runs before the store mutex is taken, and every check and
 * the final commit run while holding it, so the pending list cannot change between the checks and
 * the write.
 */
package fr.dorberia.android.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

// Validates an invitation and adds it to the pending list unless a thread with that peer already exists.
internal class InvitationAcceptance(private val input: String, private val store: DorberiaStore) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val parsed = Invitation.parse(input)
        store.mutex.withLock {
            checkPacket(store.state.value.termsAccepted && store.isPrimary())
            val encoded = store.identityOrThrow().signing.generatePublicKey().encoded
            // Rejects an invitation carrying this device's own signing key or a blocked peer id.
            checkPacket(!parsed.peer.signing.contentEquals(encoded) && !store.disk.blocked.contains(parsed.peer.id))
            store.disk.peers[parsed.peer.id]?.let { checkPacket(it.matches(parsed.peer)) }
            // An existing thread returns quietly, leaving pending unchanged.
            if (store.disk.threads.any { it.id == parsed.peer.id }) return
            // Expired entries and any earlier invitation from this same peer are dropped. With 19
            // survivors, this one is accepted, making 20.
            val pending = store.disk.pending.filter { it.expires > now() && it.peer.id != parsed.peer.id }
            checkPacket(pending.size < 20)
            store.commit(store.disk.copy(pending = pending + parsed))
        }
    }
}
