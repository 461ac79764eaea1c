/*
 * Forwards a claimed pending wake to the store for the key's peer.
 */
package fr.dorberia.android.core

suspend fun sendQueueWake(store: DorberiaStore, daemon: TorDaemon, key: DorberiaStore.QueueKey, wake: DorberiaStore.PendingWake) {
    store.sendWake(daemon, key.peer, wake)
}
