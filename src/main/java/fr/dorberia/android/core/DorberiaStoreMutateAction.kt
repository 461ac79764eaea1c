package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

/** Exécute une action puis ne persiste le nouvel état que s'il diffère de l'actuel. */
internal suspend fun DorberiaStore.mutate(action: () -> ChatDisk) = mutex.withLock {
    // Checks run before the action, so a throw commits nothing.
    checkPacket(state.value.termsAccepted)
    identityOrThrow()
    val next = action()
    if (next != disk) commit(next)
}
