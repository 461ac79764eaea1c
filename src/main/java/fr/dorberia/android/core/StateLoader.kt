/*
 * Loads the persisted chat data and identity under the store mutex, then copies the needed fields
 * into the observable state and marks it loaded. Callers observing state can treat loaded as
 * meaning the disk has been read.
 */
package fr.dorberia.android.core

import fr.dorberia.android.DorberiaConditions
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

// Loads the persisted disk and identity, then publishes them into the UI state.
internal class StateLoader(private val store: DorberiaStore) : suspend () -> Unit {
    override suspend fun invoke() {
        store.mutex.withLock {
            // When the shelf has no saved payload, a default ChatDisk is used, so a first launch
            // starts empty.
            store.disk = store.shelf.load()?.let { ChatDisk.fromJson(it) } ?: ChatDisk()
            store.identity = store.shelf.identity()
            // This runs after disk and identity are reassigned, so the state reflects the freshly
            // loaded data.
            store.mutableState.update {
                it.copy(
                    profile = store.disk.profile,
                    threads = store.disk.threads,
                    loaded = true,
                    termsAccepted = DorberiaConditions.isAccepted(store.context),
                    shareReadReceipts = store.disk.shareReadReceipts,
                    shareTyping = store.disk.shareTyping,
                    devices = store.deviceStatus(),
                    peerNames = store.disk.peers.mapValues { (_, peer) -> peer.name },
                )
            }
        }
    }
}
