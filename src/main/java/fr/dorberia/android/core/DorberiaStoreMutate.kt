package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

/** Runs an action, then persists the new state only if it differs from the current one. */
internal suspend fun DorberiaStore.mutate(action: () -> ChatDisk) = mutex.withLock {
    // Checks run before the action, so a throw commits nothing.
    checkPacket(state.value.termsAccepted)
    identityOrThrow()
    val next = action()
    if (next != disk) commit(next)
}
