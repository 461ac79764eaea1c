/*
 * A RetryTransfer subclass with no members, marking a declined peer.
 */
package fr.dorberia.android.core

class PeerDeclined : RetryTransfer()
