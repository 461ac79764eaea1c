/*
 * Passes the store and Tor daemon to the store's managePush, adding nothing.
 */
package fr.dorberia.android.core

suspend fun runPushManagement(store: DorberiaStore, daemon: TorDaemon) {
    store.managePush(daemon)
}
