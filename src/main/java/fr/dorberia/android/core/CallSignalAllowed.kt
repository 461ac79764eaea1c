/*
 * Checks under the store lock that the transport is unchanged and the peer signallable.
 */
package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

internal suspend fun DorberiaStore.callSignalAllowed(active: PeerProtocol, peer: PeerCard): Boolean = mutex.withLock { protocol === active && canSignal(peer) }
