/*
 * Reads a delivery's peer id through index syntax.
 */
package fr.dorberia.android.core

internal object PendingPeerProperty {
    operator fun get(delivery: Delivery): String = delivery.peer
}
