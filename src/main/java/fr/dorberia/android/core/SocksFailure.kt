/*
 * IOException carrying the nonzero SOCKS5 reply code from a rejected connect.
 */
package fr.dorberia.android.core

import java.io.IOException

internal class SocksFailure(val status: Int) : IOException("Tor connection rejected")
