/*
 * Adapts a PeerProtocol into a suspending frame handler through its handle reference.
 */
package fr.dorberia.android.core

fun frameHandler(protocol: PeerProtocol): suspend (ByteArray) -> ByteArray? = protocol::handle
