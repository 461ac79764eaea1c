/*
 * Pushes a call alert to the peer, retrying only while it may be signalled, the transport is
 * unchanged and the deadline is ahead.
 */
package fr.dorberia.android.core

import fr.dorberia.android.push.AlertKind

internal suspend fun DorberiaStore.alertCallPeer(
    daemon: TorDaemon,
    threadID: String,
    push: String,
    signal: CallSignal,
    peer: PeerCard,
    active: PeerProtocol,
    deadline: Long
) {
    notifyPeer(daemon, threadID, push, AlertKind.CALL, signal.id) {
        canSignal(peer) && protocol === active && now() < deadline
    }
}
