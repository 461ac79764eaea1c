/*
 * Drives two onboarded installs through the store from end to end: invitations, messages, read
 * receipts, replies, reactions, edits, deletions, typing, profile changes and blocking, then
 * refused invitations. Each step acts on one store and then calls await, which hands back the
 * first non-null result of its lambda. The assertions therefore see the other side's state only
 * after that state has arrived.
 */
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
        // Accepting on B's side is enough for both installs to get a thread. A's thread is titled
        // with B's nickname, and B's thread with A's.
        assertEquals("Bob", a.await { a.thread(bId) }.title)
        assertEquals("Alice", b.await { b.thread(aId) }.title)

        a.store.sendMessage(bId, "hello")
        // The !outgoing filter makes the match B's received copy, not a message B sent itself.
        b.await { b.thread(aId)?.messages?.singleOrNull { it.text == "hello" && !it.outgoing } }
        // A's own copy turns DELIVERED only after B has taken the message, so this line waits for
        // the receipt.
        a.await { a.thread(bId)?.messages?.singleOrNull { it.status == DeliveryStatus.DELIVERED } }

        b.store.markRead(aId)
        // Marking the thread read on B shows up on A as readByPeer on the sent message.
        a.await { a.thread(bId)?.messages?.singleOrNull { it.readByPeer } }
        // Unit makes runBlocking's result, and so the test's return type, Unit. JUnit 4 only runs
        // test methods that return void.
        Unit
    }

    @Test
    fun replyEditReactDeleteProfileAndBlock(): Unit = runBlocking {
        val a = Install("a").onboard("Alice", 1)
        val b = Install("b").onboard("Bob", 2)
        a.meet(b)
        val (aId, bId) = a.id to b.id
        // Local extension that gives the newest message of a thread. It is null while the thread
        // or its messages are missing.
        fun Install.last(id: String) = thread(id)?.messages?.lastOrNull()

        a.store.sendMessage(bId, "lunch?")
        val sent = b.await { b.last(aId)?.takeIf { it.text == "lunch?" } }
        // The reply is given as the quoted text, and A checks that the same text comes back in
        // reply.
        b.store.sendMessage(aId, "yes", reply = sent.text)
        a.await { a.last(bId)?.takeIf { it.reply == "lunch?" } }
        b.store.react(aId, sent.id, "👍")
        a.await { a.thread(bId)?.messages?.firstOrNull { it.id == sent.id && it.reaction == "👍" } }
        a.store.editMessage(bId, sent.id, "dinner?")
        b.await { b.thread(aId)?.messages?.firstOrNull { it.text == "dinner?" && it.edited } }
        a.store.deleteMessage(bId, sent.id)
        // A deletion shows as the message id vanishing from B's list, not as a flagged message.
        b.await { b.thread(aId)?.messages?.takeIf { m -> m.none { it.id == sent.id } } }
        a.store.sendTyping(bId)
        b.await { it.typingContacts.takeIf { t -> aId in t } }

        a.store.saveProfile("Alicia", 5)
        // The name and the avatar travel together. The await waits for the new title, then the
        // avatar is read from that same thread.
        assertEquals(5, b.await { b.thread(aId)?.takeIf { it.title == "Alicia" } }.avatar)

        // A blocked contact's messages are refused and stay queued on its side; the blocker sends nothing.
        b.store.setBlocked(aId, true)
        b.await { b.thread(aId)?.takeIf { it.blocked } }
        a.store.sendMessage(bId, "still there?")
        // The fixed wait gives any delivery attempt time to run. The checks below then confirm
        // that nothing arrived.
        Thread.sleep(3_000)
        assertEquals(DeliveryStatus.QUEUED, a.last(bId)!!.status)
        assertEquals(null, b.thread(aId)!!.messages.firstOrNull { it.text == "still there?" })
        // The blocker's own sends to the blocked contact are refused locally with RejectedPacket.
        assertThrows(RejectedPacket::class.java) { runBlocking { b.store.sendMessage(aId, "hi") } }
    }

    @Test
    fun refusesExpiredAndOwnLinks() = runBlocking {
        val a = Install("a").onboard("Alice")
        val b = Install("b").onboard("Bob")
        // The invitation is built by hand with an expiry of now() - 1, which is already past. It
        // is signed with A's real key, so only its time can make it fail.
        val expired = Invitation(a.store.local!!, randomBytes(32), now() - 1).link(a.store.identity!!.signing)
        assertThrows(RejectedPacket::class.java) { runBlocking { b.store.acceptInvitation(expired) } }
        val own = b.store.createInvitation()
        // B's own invitation, fed back to B, is refused too.
        assertThrows(RejectedPacket::class.java) { runBlocking { b.store.acceptInvitation(own) } }
        // Neither refusal leaves a thread behind.
        assertEquals(emptyList<DorberiaThread>(), b.store.state.value.threads)
    }
}
