package fr.dorberia.android.core

suspend fun connectGuardedWake(store: DorberiaStore, daemon: TorDaemon, key: DorberiaStore.QueueKey, wake: DorberiaStore.PendingWake) {
    // Called from a coroutine that connectPerform launches once a wake has been claimed.
    store.guarded { connectSendWake(store, daemon, key, wake) }
}
