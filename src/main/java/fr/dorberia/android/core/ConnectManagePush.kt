package fr.dorberia.android.core

suspend fun connectManagePush(store: DorberiaStore, daemon: TorDaemon) {
    store.managePush(daemon)
}
