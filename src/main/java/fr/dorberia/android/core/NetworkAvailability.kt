package fr.dorberia.android.core

/**
 * Only an unavailable network marks Tor as paused; availability calls network().
 */
internal class NetworkAvailability(private val store: DorberiaStore) : suspend (Boolean) -> Unit { override suspend fun invoke(available: Boolean) { if (available) { store.network() } else { store.showTor(TorStatus.PAUSED) } } }
