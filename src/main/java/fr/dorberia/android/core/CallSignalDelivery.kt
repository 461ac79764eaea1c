/*
 * Sends a call signal to a contact over the current peer transport, retrying each second while the
 * onion is unreachable. For an invite to a contact with a learned push route, it also launches one
 * push alert, which is cancelled when sending ends in success or failure.
 */
package fr.dorberia.android.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun DorberiaStore.deliverCallSignal(signal: CallSignal, threadID: String) {
    coroutineScope {
        signal.validateCurrent()
        // Takes transport, peer and push route together under the lock; an unknown or
        // unsignallable peer, or no transport, rejects the packet.
        val (active, peer, push) = mutex.withLock {
            val peer = disk.peers[threadID] ?: throw RejectedPacket()
            checkPacket(canSignal(peer))
            val transport = protocol ?: throw RejectedPacket()
            Triple(
                transport,
                peer,
                if (signal.kind == CallSignal.Kind.INVITE) disk.push.learned[threadID] else null
            )
        }
        val packet = json("kind" to "call", "id" to signal.id, "call" to signal.toJson())
        // Retrying and alerting stop once now() reaches the signal's sent time plus 42.
        val deadline = signal.sent + 42L
        var alert: Job? = null
        try {
            while (true) {
                try {
                    // Fast open is used only when a push route exists; the check runs again
                    // through callSignalAllowed.
                    active.send(peer, packet.toBytes(), fastOpen = push != null) { callSignalAllowed(active, peer) }
                    break
                } catch (unreachable: OnionUnreachable) {
                    // While the peer is unreachable, alert it once through push and keep retrying until the deadline.
                    val transport = daemon
                    if (push == null || transport == null || now() >= deadline) throw unreachable
                    if (alert == null) {
                        alert = launch { alertCallPeer(transport, threadID, push, signal, peer, active, deadline) }
                    }
                    delay(1000L)
                }
            }
        } finally {
            alert?.cancel()
        }
    }
}
