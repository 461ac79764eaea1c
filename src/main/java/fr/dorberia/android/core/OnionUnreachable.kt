/*
 * Wraps an IOException as its cause under a fixed unreachable-destination message.
 */
package fr.dorberia.android.core

import java.io.IOException

class OnionUnreachable(cause: IOException) : IOException("Tor destination unreachable", cause)
