/*
 * Lists the call channels, each pairing a one-byte wire code with a maxFrame value.
 */
package fr.dorberia.android.core

enum class CallChannel(val code: Byte, val maxFrame: Int) { AUDIO(1, 2_048), VIDEO(2, 131_072) }
