/*
 * Wraps camera toggling through the calls object in a no-argument callback object.
 */
package fr.dorberia.android.ui

import fr.dorberia.android.core.DorberiaCalls

internal class ToggleCameraCall(private val calls: DorberiaCalls) : () -> Unit {
    override fun invoke() = calls.toggleCamera()
}
