package fr.dorberia.android.core

import fr.dorberia.android.push.AlertKind
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock

private const val REGISTRATION_LIFETIME = 7 * 24 * 3600L
private const val RENEWAL = 24 * 3600L
private const val PUSH_RETRY = 30L

/**
 * While Tor runs, keeps the broker in line with the alert choice, the Firebase installation id and
 * the contacts: each change, a failure (after [PUSH_RETRY] s) or a renewal runs [syncPush] again.
 */
internal suspend fun DorberiaStore.runPush(daemon: TorDaemon) {
    val contacts = state.map { s -> s.threads.filter { it.direct }.map { it.id }.toSet() }
    combine(alerts.state, alerts.target, contacts.distinctUntilChanged()) { choice, fid, peers ->
        Triple(choice.requested && choice.available && choice.permitted, fid, peers)
    }.distinctUntilChanged().collectLatest { (wanted, fid) ->
        while (true) {
            val wait = try { syncPush(daemon, wanted, fid) } catch (e: CancellationException) { throw e } catch (_: Exception) { PUSH_RETRY }
            delay(wait.coerceAtLeast(PUSH_RETRY) * 1000)
        }
    }
}

/** A reply that leaves nothing to undo: accepted, or the key or route is already unknown. */
internal fun BrokerReply.settled(): Boolean = accepted() || status == 404

/** One round; returns the seconds until the next. Refusals throw, to be retried. */
private suspend fun DorberiaStore.syncPush(daemon: TorDaemon, wanted: Boolean, fid: String?): Long {
    val push = mutex.withLock { disk.push }
    if (!wanted) {
        // Alerts are off: the broker forgets this device's key and every route granted under it.
        val key = push.key ?: return RENEWAL
        if (!daemon.postToPushBroker(PushWork(PushAction.REVOKE, key).body()).settled()) throw IOException("Push revoke refused")
        mutex.withLock { commit(disk.copy(push = PushDirectory(learned = disk.push.learned))) }
        alerts.setContactLimitReached(false)
        return RENEWAL
    }
    // Alerts are wanted but Firebase has not handed its installation id yet.
    fid ?: return RENEWAL
    val key = push.key ?: newPushSecret().also { key -> mutex.withLock { commit(disk.copy(push = disk.push.copy(key = key))) } }
    val hash = fid.toByteArray().hash().b64()
    if (push.registeredHash != hash || push.registeredUntil < now() + RENEWAL) {
        if (!daemon.postToPushBroker(PushWork(PushAction.REGISTER, key, fid = fid).body()).accepted()) {
            alerts.setBrokerReady(fid, false)
            throw IOException("Push registration refused")
        }
        mutex.withLock { commit(disk.copy(push = disk.push.copy(registeredHash = hash, registeredUntil = now() + REGISTRATION_LIFETIME))) }
    }
    alerts.setBrokerReady(fid, true)
    // Each direct contact gets its own route; a blocked or removed one loses it.
    val (contacts, stale) = mutex.withLock {
        disk.peers.keys.filter { directThread(it) != null } to disk.push.grants.filterKeys { directThread(it) == null }
    }
    for ((peer, grant) in stale) {
        if (!daemon.postToPushBroker(PushWork(PushAction.REVOKE_GRANT, key, peer = peer, route = grant.route).body()).settled()) throw IOException("Push grant revoke refused")
        mutex.withLock { commit(disk.copy(push = disk.push.copy(grants = disk.push.grants - peer))) }
    }
    var limited = false
    for (peer in contacts) {
        // Kept unconfirmed before it is posted, so a lost reply is retried with the same route.
        val route = mutex.withLock {
            val grant = disk.push.grants[peer]
            if (grant?.confirmed == true) return@withLock null
            grant?.route ?: newPushSecret().also { commit(disk.copy(push = disk.push.copy(grants = disk.push.grants + (peer to PushGrant(it, false))))) }
        } ?: continue
        val reply = daemon.postToPushBroker(PushWork(PushAction.GRANT, key, peer = peer, route = route).body())
        // 403: the broker's limit of routes per key is reached.
        if (reply.status == 403) { limited = true; break }
        if (!reply.accepted()) throw IOException("Push grant refused")
        mutex.withLock {
            if (disk.push.grants[peer]?.route == route) commit(disk.copy(push = disk.push.copy(grants = disk.push.grants + (peer to PushGrant(route, true)))))
        }
    }
    alerts.setContactLimitReached(limited)
    return mutex.withLock { disk.push.registeredUntil } - RENEWAL - now()
}

/**
 * Asks the broker to alert the device behind a learned route:
 * `{"action":"notify","route":…,"kind":"message"|"call","count":1..99?,"collapse":…?}`. The route
 * alone names the device; a route the broker no longer knows (404) is forgotten.
 */
internal suspend fun DorberiaStore.alertPeer(daemon: TorDaemon, peer: String, route: String, kind: AlertKind, count: Int?, collapse: String?): BrokerReply {
    val body = json("action" to PushAction.NOTIFY.wire, "route" to route, "kind" to kind.wire, "count" to count, "collapse" to collapse)
    val reply = daemon.postToPushBroker(body.toBytes())
    if (reply.status == 404) mutex.withLock {
        if (disk.push.learned[peer] == route) commit(disk.copy(push = disk.push.copy(learned = disk.push.learned - peer)))
    }
    return reply
}
