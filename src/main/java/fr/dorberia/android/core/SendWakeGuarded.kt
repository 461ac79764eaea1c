package fr.dorberia.android.core

suspend fun sendWakeGuarded(store: DorberiaStore, daemon: TorDaemon, key: DorberiaStore.QueueKey, wake: DorberiaStore.PendingWake) {
    // Called from a coroutine that runQueueJob launches once a wake has been claimed.
    store.guarded { sendQueueWake(store, daemon, key, wake) }
}
