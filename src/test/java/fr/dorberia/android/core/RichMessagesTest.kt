/*
 * Exercises richer payloads between installs that already know each other through meet. It covers
 * chunked attachments and their export, stickers, voice recordings driven through VoiceSession,
 * three-member groups, and forged or missing chunks. Files enter through
 * attachmentVault.importStream, which gives a reference that sendAttachment and the message
 * payload carry. The receiver rebuilds the file chunk by chunk and checks it against the
 * reference's sha256.
 */
package fr.dorberia.android.core

import android.Manifest
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import fr.dorberia.android.ui.VoiceSession
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Attachments, stickers, voice messages and groups between installs. */
@RunWith(RobolectricTestRunner::class)
class RichMessagesTest {
    @Test
    fun imageAndSticker() = runBlocking {
        val a = Install("a").onboard("Alice")
        val b = Install("b").onboard("Bob")
        a.meet(b)
        val (aId, bId) = a.id to b.id
        // Two chunks.
        val bytes = Random(1).nextBytes(300_000)
        // The last argument, "public.png", is what makes the receiver report image/png below.
        a.store.sendAttachment(bId, "look", a.store.attachmentVault.importStream(bytes.inputStream(), "photo.png", "public.png"))
        a.store.sendSticker(bId, DorberiaSticker.WOLF)
        b.await { b.thread(aId)?.messages?.singleOrNull { it.sticker == DorberiaSticker.WOLF } }
        val image = b.await { b.thread(aId)?.messages?.singleOrNull { it.text == "look" } }.attachment!!
        assertEquals("image/png", image.mimeType)
        val saved = ByteArrayOutputStream()
        val place = Uri.parse("content://picked/photo.png")
        // Registers a ByteArrayOutputStream behind the content URI, so whatever exportAttachment
        // writes there lands in saved.
        shadowOf(b.contentResolver).registerOutputStream(place, saved)
        b.store.exportAttachment(image, place)
        // The exported bytes must equal the 300,000 original bytes, which shows both chunks were
        // joined in order.
        assertArrayEquals(bytes, saved.toByteArray())
    }

    @Test
    fun voice() = runBlocking {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Install("a").onboard("Alice")
        val b = Install("b").onboard("Bob")
        a.meet(b)
        val (aId, bId) = a.id to b.id
        val recorder = a.store.voiceRecorder
        // Wraps the recorder's state as a Compose State, the form VoiceSession takes.
        val status = object : State<VoiceRecordingState> { override val value get() = recorder.state.value }
        // The empty strings and the no-op lambda fill parameters these checks never read.
        val voice = VoiceSession(a.store, mutableStateOf(null), status, CoroutineScope(Dispatchers.Default), {}, "", "", "")
        // Waits, through await, until the recorder state passes check.
        fun until(check: (VoiceRecordingState) -> Boolean) = a.await { recorder.state.value.takeIf(check) }
        voice.start(bId)
        until { it is VoiceRecordingState.Recording }
        voice.cancel()
        // After cancel, the session must be both Idle and no longer busy before the next start.
        until { it == VoiceRecordingState.Idle && !voice.busy }

        voice.start(bId)
        until { it is VoiceRecordingState.Recording && it.seconds >= 1 }
        voice.pause()
        until { it is VoiceRecordingState.Paused }
        // Starting again after a pause resumes the same recording, so the seconds keep counting:
        // at least 1 before the pause and at least 2 after.
        voice.start(bId)
        until { it is VoiceRecordingState.Recording && it.seconds >= 2 }
        voice.send()
        until { it == VoiceRecordingState.Idle && !voice.busy }
        // single() also shows that the cancelled recording produced no message.
        val sent = a.thread(bId)!!.messages.single()
        assertTrue(sent.voiceDuration!! >= 2)
        val got = b.await { b.thread(aId)?.messages?.singleOrNull() }
        assertEquals(sent.voiceDuration, got.voiceDuration)
        // Both sides hold the same file, compared by its sha256 digest.
        assertTrue(got.attachment!!.sha256.contentEquals(sent.attachment!!.sha256))
    }

    @Test
    fun group() = runBlocking {
        val a = Install("a").onboard("Alice")
        val b = Install("b").onboard("Bob")
        val c = Install("c").onboard("Carol")
        a.meet(b)
        a.meet(c)
        val (aId, bId, cId) = Triple(a.id, b.id, c.id)
        // createGroup returns the group's thread id, which is then used for both members' threads
        // and for sends.
        val group = a.store.createGroup("Walk", setOf(bId, cId))
        b.await { b.thread(group) }
        c.await { c.thread(group) }
        a.store.sendMessage(group, "hello all")
        for (member in listOf(b, c)) {
            val message = member.await { member.thread(group)?.messages?.singleOrNull { it.text == "hello all" } }
            // Each member names the sender through peerNames, keyed by the message's sender.
            assertEquals("Alice", member.store.state.value.peerNames[message.sender])
        }
        // Bob is no contact of Carol: he is heard in the group, and only there.
        b.store.sendMessage(group, "hi")
        val reply = c.await { c.thread(group)?.messages?.singleOrNull { it.text == "hi" } }
        assertEquals("Bob", c.store.state.value.peerNames[reply.sender])
        // A raw direct-message payload from Bob is built by hand and sent through the protocol,
        // skipping the store's own send path.
        val direct = json("kind" to "message", "id" to uid(), "text" to "psst", "time" to now()).toBytes()
        // Carol declines it because Bob is only a fellow group member, not a contact.
        assertThrows(PeerDeclined::class.java) { runBlocking { b.store.protocol!!.send(c.store.local!!, direct) } }
        assertEquals(null, c.thread(bId))
    }

    @Test
    fun badAndLostChunks() = runBlocking {
        val a = Install("a").onboard("Alice")
        val b = Install("b").onboard("Bob")
        a.meet(b)
        val (aId, bId) = a.id to b.id
        val vault = a.store.attachmentVault
        // A chunk that does not give the file's hash is refused and leaves nothing behind.
        val ref = vault.importStream(ByteArray(1000).inputStream(), "x.bin", "public.data")
        // The reference keeps the real size but claims a hash of 32 bytes set to 1, which 1000
        // zero bytes do not give. Adding index 0 and the data makes it a one-chunk payload.
        val forged = DorberiaMessage(uid(), "", true, DeliveryStatus.QUEUED, now(), attachment = ref.copy(sha256 = ByteArray(32) { 1 }))
            .payload().put("index", 0).put("data", ByteArray(1000).b64())
        assertThrows(PeerDeclined::class.java) { runBlocking { a.store.protocol!!.send(b.store.local!!, forged.toBytes()) } }
        // Reading transfers under B's mutex gives a settled view. It must be empty, so no partial
        // file was kept.
        b.store.mutex.withLock { assertEquals(emptyMap<String, IncomingFile>(), b.store.disk.transfers) }
        // The first chunk of a file is lost: the second one sent alone, Bob asks again and gets the file whole.
        val bytes = Random(2).nextBytes(250_000)
        val two = vault.importStream(bytes.inputStream(), "y.bin", "public.data")
        a.store.mutex.withLock {
            // withAttachment builds the state with the file queued for Bob. Every outgoing entry
            // is set to position 1 before commit, so sending starts past chunk 0.
            a.store.commit(a.store.withAttachment(bId, null, two, null).let { it.copy(outgoing = it.outgoing.map { d -> d.copy(position = 1) }) })
        }
        val got = b.await { b.thread(aId)?.messages?.singleOrNull() }.attachment!!
        // Reading every chunk from 0 to count - 1 and joining them must give back the original
        // bytes.
        assertArrayEquals(bytes, (0 until got.count).map { b.store.attachmentVault.readChunk(got, it) }.reduce(ByteArray::plus))
    }
}
