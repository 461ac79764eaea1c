package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

/** Reports typing only if the protocol is still the active session's and typing sharing is on. */
internal suspend fun DorberiaStore.noteTyping(active: PeerProtocol?, id: String): Boolean = mutex.withLock {
    // Reference equality makes a protocol replaced since the caller captured it yield false.
    active === protocol && activity.value && disk.shareTyping && directThread(id) != null
}
