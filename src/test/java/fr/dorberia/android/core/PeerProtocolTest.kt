/*
 * Tests the peer protocol on its own. Two identities are wired so that each send puts its frame
 * straight into the other protocol's handle, and the reply frame comes back as the send's result.
 * The shared frames list records every frame sent, so a test can replay one. hosts maps each
 * card's onion name to its protocol.
 */
package fr.dorberia.android.core

import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two identities whose protocols exchange frames in memory, as Tor would carry them. */
@RunWith(RobolectricTestRunner::class)
class PeerProtocolTest {
    /**
     * Directory that permits every peer and records each delivered body as text. It answers every
     * delivery with its fixed accept flag.
     */
    private class Directory(val accept: Boolean) : PeerDirectory {
        val received = mutableListOf<String>()
        override suspend fun permits(peer: PeerCard, token: ByteArray?) = true
        override suspend fun received(peer: PeerCard, token: ByteArray?, body: ByteArray): Boolean {
            received += body.decodeToString()
            return accept
        }
        override suspend fun ownPushRoute(peer: PeerCard): String? = null
        override suspend fun learnedPushRoute(peer: PeerCard, route: String) {}
    }

    private val frames = mutableListOf<ByteArray>()
    private val hosts = mutableMapOf<String, PeerProtocol>()

    private fun peer(name: String, letter: Char, directory: PeerDirectory): Pair<PeerProtocol, PeerCard> {
        val identity = LocalIdentity(HybridHpke.generate(), Ed25519PrivateKeyParameters(wireRandom))
        // The transport ignores its last two arguments. A null reply from handle becomes
        // OnionUnreachable, as an unreachable host would.
        val protocol = PeerProtocol(identity, directory) { frame, onion, _, _ ->
            frames += frame
            hosts.getValue(onion).handle(frame) ?: throw OnionUnreachable(java.io.IOException("no reply"))
        }
        // The onion name is the letter repeated 56 times plus ".onion", for example "aaa…a.onion",
        // so each peer is told apart by its letter.
        val card = identity.card(name, "$letter".repeat(56) + ".onion", 1)
        // setLocal runs before the protocol is used. Registering it in hosts afterwards makes it
        // reachable for the other peer.
        protocol.setLocal(card)
        hosts[card.onion] = protocol
        return protocol to card
    }

    @Test
    fun deliversAndAcceptsTheReceiptButRefusesAReplayedOpen() = runBlocking {
        val inbox = Directory(accept = true)
        val (alice, _) = peer("Alice", 'a', Directory(accept = true))
        val (bob, bobCard) = peer("Bob", 'b', inbox)

        alice.send(bobCard, "hello".toByteArray())

        assertEquals(listOf("hello"), inbox.received)
        // frames.first() is Alice's opening frame to Bob. Handing it to Bob a second time gives no
        // reply, so the replay is not accepted.
        assertNull(bob.handle(frames.first()))
    }

    @Test
    fun aDeclinedDeliveryThrows() {
        val (alice, _) = peer("Alice", 'a', Directory(accept = true))
        val (_, bobCard) = peer("Bob", 'b', Directory(accept = false))
        // Bob's directory returns false, and Alice's send surfaces that refusal as PeerDeclined.
        assertThrows(PeerDeclined::class.java) { runBlocking { alice.send(bobCard, "hello".toByteArray()) } }
    }
}
