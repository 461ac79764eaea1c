/*
 * Checks that SealedShelf keeps the identity keys and the chat state in sealed files under
 * noBackupFilesDir. A new SealedShelf on the same context reads them back. Both tests call
 * identity() before save. The second test shows that each file is bound to its own label, so
 * identity.bv copied over conversations.bv fails to load.
 */
package fr.dorberia.android.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SealedShelfTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun keepsIdentityAndConversationsAcrossReload() {
        val shelf = SealedShelf(context)
        // This identity is compared with the reloaded one below: the signing key and the
        // encryption public key must match.
        val identity = shelf.identity()
        val disk = ChatDisk(
            profile = DorberiaProfile("Ada", 3),
            threads = listOf(DorberiaThread("local-notes", "Notes", localOnly = true, messages = listOf(
                DorberiaMessage("0F2C1B6E-8A44-4C3B-9D0E-2B1A3C4D5E6F", "hello", true, DeliveryStatus.DELIVERED, 1_700_000_000),
            ))),
            shareTyping = false,
        )
        shelf.save(disk.toJson())

        val reloaded = SealedShelf(context)
        assertArrayEquals(identity.signing.encoded, reloaded.identity().signing.encoded)
        assertArrayEquals(identity.encryption.publicKey, reloaded.identity().encryption.publicKey)
        // The JSON round trip through save and load must give an equal ChatDisk.
        assertEquals(disk, ChatDisk.fromJson(reloaded.load()!!))
    }

    @Test
    fun refusesAFileSealedForAnotherLabel() {
        val shelf = SealedShelf(context)
        shelf.identity()
        shelf.save(ChatDisk().toJson())
        val directory = context.noBackupFilesDir
        File(directory, "identity.bv").copyTo(File(directory, "conversations.bv"), overwrite = true)
        // Any exception passes: the check is only that the swapped file is not accepted.
        assertThrows(Exception::class.java) { SealedShelf(context).load() }
    }
}
