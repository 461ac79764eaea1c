/*
 * Holds a broker reply as a numeric status plus its raw body bytes.
 */
package fr.dorberia.android.core

internal data class BrokerReply(val status: Int, val body: ByteArray)
