/*
 * Abstracts per-peer decisions: admission with an optional token, delivery of received bodies and
 * push-route exchange.
 */
package fr.dorberia.android.core

interface PeerDirectory {
    suspend fun permits(peer: PeerCard, token: ByteArray?): Boolean
    suspend fun received(peer: PeerCard, token: ByteArray?, body: ByteArray): Boolean
    suspend fun ownPushRoute(peer: PeerCard): String?
    suspend fun learnedPushRoute(peer: PeerCard, route: String)
}
