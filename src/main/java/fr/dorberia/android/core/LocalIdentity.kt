/*
 * Holds this device's encryption and signing keys and builds its public card.
 */
package fr.dorberia.android.core

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

class LocalIdentity(
    val encryption: HybridHpke.Key,
    val signing: Ed25519PrivateKeyParameters,
) {
    /**
     * Validates the card before returning it.
     */
    fun card(name: String, onion: String, avatar: Int?) = PeerCard(
        name,
        onion,
        encryption.publicKey,
        signing.generatePublicKey().encoded,
        avatar,
    ).also(PeerCard::validate)
}
