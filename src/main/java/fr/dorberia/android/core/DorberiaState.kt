/*
 * Immutable snapshot of app state. Every field has a default, so DorberiaState() is an unloaded
 * state with Tor paused, no profile or threads, and read-receipt and typing sharing switched on.
 */
package fr.dorberia.android.core

data class DorberiaState(
    val profile: DorberiaProfile? = null,
    val tor: TorStatus = TorStatus.PAUSED,
    val threads: List<DorberiaThread> = emptyList(),
    val error: String? = null,
    val loaded: Boolean = false,
    val termsAccepted: Boolean = false,
    val shareReadReceipts: Boolean = true,
    val shareTyping: Boolean = true,
    val devices: LinkedDeviceStatus = LinkedDeviceStatus(),
    val typingContacts: Set<String> = emptySet(),
    internal val peerNames: Map<String, String> = emptyMap(),
)
