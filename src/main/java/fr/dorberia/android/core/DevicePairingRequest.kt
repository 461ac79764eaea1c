/*
 * Stores a parsed device invitation as the pending pairing request, only with terms accepted, no
 * profile or roster, another device's invitation, and no unexpired request.
 */
package fr.dorberia.android.core

import kotlinx.coroutines.sync.withLock

internal suspend fun DorberiaStore.requestDevicePairing(link: String) {
    val invitation = DeviceInvitation.parse(link)
    mutex.withLock {
        checkPacket(state.value.termsAccepted && disk.profile == null && disk.ownRoster == null && invitation.peer.id != deviceID() && disk.requestedPairing?.invitation?.let { it.expires > now() } != true)
        val updated = disk.copy(requestedPairing = RequestedPairing(invitation))
        commit(updated)
    }
}
