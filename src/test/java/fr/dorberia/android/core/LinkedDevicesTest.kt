package fr.dorberia.android.core

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import fr.dorberia.android.ui.invitationBitmap
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A second install joins the first as its linked device: scan, compare, confirm, sync, unlink. */
@RunWith(RobolectricTestRunner::class)
class LinkedDevicesTest {
    /** The camera's answer: the primary's QR decoded with ZXing, as ScanContract hands it to the screen. */
    private fun scan(link: String): String {
        // The ticket is drawn as a bitmap and its pixels are read back. The PURE_BARCODE hint
        // tells ZXing that the image holds nothing but the code.
        val image = invitationBitmap(link)
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
        return QRCodeReader().decode(source, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** A fresh install opened without a profile; it scans the primary's QR and both show the same code. */
    private suspend fun scanned(primary: Install, tag: String): Pair<Install, String> {
        // The second install accepts the terms and goes active but never creates an identity, so
        // any profile it ends up with comes from the pairing.
        val second = Install(tag).apply { await { it.takeIf { it.loaded } }; store.acceptTerms(); store.activity.value = true }
        primary.store.createDevicePairing()
        // The ticket only exists after createDevicePairing, so it is awaited from the primary's
        // state before being scanned.
        second.store.requestDevicePairing(scan(primary.await { it.devices.ticket }))
        val code = primary.await { it.devices.verification }
        assertEquals(code, second.await { it.devices.verification })
        return second to code
    }

    /**
     * Waits until the primary also has a thread for Carol, so later sends to her id find a
     * contact.
     */
    private fun contactOf(primary: Install): Install = Install("c").onboard("Carol", 3).also {
        runBlocking { it.store.acceptInvitation(primary.store.createInvitation()) }
        primary.await<DorberiaThread> { _ -> primary.thread(it.id) }
    }

    private fun Install.message(id: String, text: String) = await { thread(id)?.messages?.singleOrNull { it.text == text } }

    /** Sends an image of two chunks to the thread; returns its bytes. */
    private suspend fun Install.image(id: String, text: String) = Random(text.length).nextBytes(300_000).also {
        store.sendAttachment(id, text, store.attachmentVault.importStream(it.inputStream(), "p.png", "public.png"))
    }

    /**
     * Reads each of the ref.count chunks from this install's vault and joins them in order, giving
     * the whole file as it arrived here.
     */
    private fun Install.file(id: String, text: String) =
        message(id, text).attachment!!.let { ref -> (0 until ref.count).map { store.attachmentVault.readChunk(ref, it) }.reduce(ByteArray::plus) }

    @Test
    fun pairAndSync() = runBlocking {
        val a = Install("a").onboard("Alice", 1)
        val c = contactOf(a)
        a.store.sendMessage(c.id, "before")
        val (b, code) = scanned(a, "b")
        a.store.confirmDevicePairing(code)
        assertEquals("Alice", b.await { it.devices.linkedName })
        // Waits for syncing to finish before checking the role, so the thread and message checks
        // below see synced data.
        assertTrue(b.await { it.devices.takeIf { d -> !d.syncing } }.isSecondary)
        assertEquals("Carol", b.thread(c.id)!!.title)
        assertTrue(b.message(c.id, "before").outgoing)
        // Contacts and the profile stay on the primary.
        assertThrows(RejectedPacket::class.java) { runBlocking { b.store.createInvitation() } }

        b.store.sendMessage(c.id, "from b")
        // Carol gets b's message in her thread with Alice, as incoming, so the secondary sends as
        // Alice.
        assertFalse(c.message(a.id, "from b").outgoing)
        a.message(c.id, "from b")
        c.store.sendMessage(a.id, "to both")
        a.message(c.id, "to both")
        b.message(c.id, "to both")
        // Images mirrored to the other own device come with their files, both ways.
        assertArrayEquals(a.image(c.id, "photo"), b.file(c.id, "photo"))
        assertArrayEquals(b.image(c.id, "back"), a.file(c.id, "back"))
        Unit
    }

    @Test
    fun cancelLeavesBoth() = runBlocking {
        val a = Install("a").onboard("Alice", 1)
        val (b, code) = scanned(a, "b")
        // A reversed code is a wrong confirmation. The primary raises an error but keeps the same
        // code, so the pairing stays open.
        a.store.confirmDevicePairing(code.reversed())
        a.await { it.error }
        assertEquals(code, a.store.state.value.devices.verification)
        b.store.cancelDevicePairing()
        a.store.cancelDevicePairing()
        // An empty LinkedDeviceStatus is the unpaired state. The second install has no profile, so
        // its Tor goes back to paused.
        a.await { it.devices.takeIf { d -> d == LinkedDeviceStatus() } }
        b.await { it.takeIf { s -> s.devices == LinkedDeviceStatus() && s.tor == TorStatus.PAUSED } }
        a.store.clearError()
        // Confirming after both sides cancelled only raises an error, leaving no profile on the
        // second install and no roster on the primary.
        a.store.confirmDevicePairing(code)
        a.await { it.error }
        assertNull(b.store.state.value.profile)
        assertNull(a.store.disk.ownRoster)
    }

    @Test
    fun unlinkRevokes() = runBlocking {
        val a = Install("a").onboard("Alice", 1)
        val c = contactOf(a)
        val (b, code) = scanned(a, "b")
        a.store.confirmDevicePairing(code)
        // Waits until Carol's roster for Alice lists a secondary, so the unlink has an entry on
        // her side to clear.
        c.await { c.store.disk.peerRosters[a.id]?.secondary }
        b.await { it.devices.linkedName }
        a.store.unlinkDevice()
        b.await { it.takeIf { s -> s.devices.revoked && s.tor == TorStatus.PAUSED } }
        c.await { c.store.disk.peerRosters[a.id]?.takeIf { it.secondary == null } }
        assertNull(a.store.state.value.devices.linkedName)
        // Once revoked, the former secondary can no longer send to contacts.
        assertThrows(RejectedPacket::class.java) { runBlocking { b.store.sendMessage(c.id, "late") } }
        Unit
    }
}
