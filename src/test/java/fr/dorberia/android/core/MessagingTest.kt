package fr.dorberia.android.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two installs, each on its own Tor stand-in, invite each other and talk. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @Test
    fun inviteTalkAndRead() = runBlocking {
        val a = Install("a").onboard("Alice", 1)
        val b = Install("b").onboard("Bob", 2)
        b.store.acceptInvitation(a.store.createInvitation())
        val (aId, bId) = a.id to b.id
        assertEquals("Bob", a.await { a.thread(bId) }.title)
        assertEquals("Alice", b.await { b.thread(aId) }.title)

        a.store.sendMessage(bId, "hello")
        b.await { b.thread(aId)?.messages?.singleOrNull { it.text == "hello" && !it.outgoing } }
        a.await { a.thread(bId)?.messages?.singleOrNull { it.status == DeliveryStatus.DELIVERED } }

        b.store.markRead(aId)
        a.await { a.thread(bId)?.messages?.singleOrNull { it.readByPeer } }
        Unit
    }

    @Test
    fun refusesExpiredAndOwnLinks() = runBlocking {
        val a = Install("a").onboard("Alice")
        val b = Install("b").onboard("Bob")
        val expired = Invitation(a.store.local!!, randomBytes(32), now() - 1).link(a.store.identity!!.signing)
        assertThrows(RejectedPacket::class.java) { runBlocking { b.store.acceptInvitation(expired) } }
        val own = b.store.createInvitation()
        assertThrows(RejectedPacket::class.java) { runBlocking { b.store.acceptInvitation(own) } }
        assertEquals(emptyList<DorberiaThread>(), b.store.state.value.threads)
    }
}
