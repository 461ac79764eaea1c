/*
 * Builds device invitation links under a fixed URI prefix, leaving the code inside to
 * InvitationCode, and reads them back. It also derives a short verification string that two device
 * cards can be compared by.
 */
package fr.dorberia.android.core

import java.util.Locale
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

object DeviceInvitation {
    private const val PREFIX = "dorberia://device/"
    const val LIFETIME = 600L

    fun link(invitation: Invitation, key: Ed25519PrivateKeyParameters): String = PREFIX + InvitationCode.encode(invitation, key, 4)

    fun parse(link: String, time: Long = now()): Invitation {
        // The prefix and a 4096-character cap are checked before any decoding is attempted.
        checkPacket(link.startsWith(PREFIX) && link.length <= 4096)
        val result = InvitationCode.decode(link.removePrefix(PREFIX), time, 4..4)
        // Allow some clock skew on top of the invitation lifetime.
        checkPacket(result.expires - time <= LIFETIME + 90)
        return result
    }

    fun verification(token: ByteArray, primary: PeerCard, secondary: PeerCard): String {
        checkPacket(token.size == 32 && primary.id != secondary.id)
        val material = "dorberia/device-verify/1".toByteArray() + token + primary.id.unb64(32) + secondary.id.unb64(32)
        // Keeps four hash bytes as eight uppercase hex digits; masking with 255 makes a byte of -1
        // print as FF rather than a sign-extended value.
        return material.hash().take(4).joinToString("") { "%02X".format(Locale.ROOT, it.toInt() and 255) }
    }
}
