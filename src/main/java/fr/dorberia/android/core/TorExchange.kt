/*
 * Exposes TorDaemon.exchange as a suspending function value for callers that need one.
 */
package fr.dorberia.android.core

fun torExchange(tor: TorDaemon): suspend (ByteArray, String, Long, Long?) -> ByteArray = tor::exchange
