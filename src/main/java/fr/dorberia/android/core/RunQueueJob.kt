/*
 * Runs one queued job: success returns, cancellation propagates, and failures either set a retry
 * time in nextAttempt or, for unreachable onions, trigger a wake.
 */
package fr.dorberia.android.core

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

suspend fun runQueueJob(
    store: DorberiaStore,
    tor: TorDaemon,
    protocol: PeerProtocol,
    request: DorberiaStore.JobRequest,
    key: DorberiaStore.QueueKey,
    nextAttempt: ConcurrentHashMap<DorberiaStore.QueueKey, Long>,
    scope: CoroutineScope,
) {
    // Only OnionUnreachable falls through to the wake logic; any other error defers the retry by
    // 6.
    try { store.perform(protocol, request); return }
    catch (e: CancellationException) { throw e }
    catch (e: OnionUnreachable) {}
    catch (e: Exception) { nextAttempt[key] = now() + 6; return }
    // Peer unreachable: on data lanes with a delivery, try to claim a pending wake for it
    val wake = if (key.lane in setOf(DorberiaStore.QueueLane.DATA, DorberiaStore.QueueLane.SECONDARY) && request.delivery != null) {
        store.mutex.withLock { store.claimWake(key.peer) }
    } else null
    // The launched wake is not awaited, and no retry time is set for this key.
    if (wake == null) nextAttempt[key] = now() + 6
    else scope.launch { sendWakeGuarded(store, tor, key, wake) }
}
