package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

/** N'indique une frappe que si le protocole est encore celui de la session active et que le partage de frappe est activé. */
internal suspend fun DorberiaStore.noteTyping(active: PeerProtocol?, id: String): Boolean = mutex.withLock {
    // Reference equality makes a protocol replaced since the caller captured it yield false.
    active === protocol && activity.value && disk.shareTyping && directThread(id) != null
}
