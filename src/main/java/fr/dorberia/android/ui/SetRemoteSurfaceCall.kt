/*
 * Callback that passes a remote surface, which may be null, on to the calls object.
 */
package fr.dorberia.android.ui

import android.view.Surface
import fr.dorberia.android.core.DorberiaCalls

internal class SetRemoteSurfaceCall(private val calls: DorberiaCalls) : (Surface?) -> Unit {
    override fun invoke(surface: Surface?) = calls.setRemoteSurface(surface)
}
