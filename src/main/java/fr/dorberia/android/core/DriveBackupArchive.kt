/*
 * Writes and reads one encrypted backup archive file holding threads and their attachment chunks.
 * A 32-byte secret is shown as grouped hex, and an HMAC of it gives a fixed cloud file name. write
 * lays out a header, a random salt, the manifest length, then AES-GCM records from a RecordCipher
 * keyed by HKDF over secret and salt. read walks the same layout with a fresh RecordCipher, so
 * records must be opened in the order they were sealed. read stages attachments into the vault as
 * it goes and removes them if anything fails.
 */
package fr.dorberia.android.core

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.json.JSONArray

internal object DriveBackupArchive {
    /**
     * On success the staged attachment copies stay in the vault, keyed by attachment id, for the
     * caller to use.
     */
    data class Staged(
        val threads: List<DorberiaThread>,
        val files: Map<String, AttachmentRef>,
    )

    /**
     * 8 GiB cap, applied to the computed size in write and to the file length in read.
     */
    const val FILE_LIMIT = 8L * 1024 * 1024 * 1024
    private const val MANIFEST_LIMIT = 24 * 1024 * 1024
    private const val SALT_SIZE = 16
    private const val NONCE_SIZE = 12
    private const val TAG_SIZE = 16
    private val format = "DORBERIA-ANDROID-BACKUP-1\n".toByteArray(Charsets.US_ASCII)

    fun newKey() = randomBytes(32)

    /**
     * 32 bytes give 64 hex digits, shown as eight uppercase groups of eight separated by spaces;
     * key reverses this.
     */
    fun code(key: ByteArray) =
        lowerHex(key).uppercase(Locale.ROOT).chunked(8).joinToString(" ")

    fun key(code: String): ByteArray {
        // Spaces from the grouped form are dropped, so any grouping or case is accepted as long as
        // exactly 64 hex digits remain.
        val hex = code.filterNot(Char::isWhitespace)
        if (!Regex("[0-9A-Fa-f]{64}").matches(hex)) {
            throw DriveBackupFailure(DriveBackupFailure.Reason.CODE)
        }
        return ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * The name depends only on the key, so the same key always yields the same name, with 64 hex
     * digits after the prefix.
     */
    fun cloudName(key: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }.doFinal("Dorberia Android Drive archive locator v1".toByteArray(Charsets.US_ASCII))
        return "backup-${lowerHex(mac)}.bv"
    }

    suspend fun write(file: File, threads: List<DorberiaThread>, vault: AttachmentVault, secret: ByteArray) {
        // The clear manifest is zeroed in the finally block at the end, even when the size check
        // throws.
        val manifestClear = json("threads" to JSONArray(threads.map { it.toJson() })).toBytes()
        try {
            if (manifestClear.size > MANIFEST_LIMIT) throw DriveBackupFailure(DriveBackupFailure.Reason.SIZE)
            val files = attachments(threads)
            // Header, salt, manifest length, sealed manifest, then every sealed attachment chunk.
            val size = format.size + SALT_SIZE + 4 + manifestClear.size + NONCE_SIZE + TAG_SIZE +
                files.sumOf { it.size + it.count.toLong() * (NONCE_SIZE + TAG_SIZE) }
            // If the file has no parent directory, the available space counts as zero and the
            // write is refused.
            if (size > FILE_LIMIT || size > (file.parentFile?.usableSpace ?: 0L)) {
                throw DriveBackupFailure(DriveBackupFailure.Reason.SIZE)
            }
            // A fresh salt per archive gives a different AES key each time, even with the same
            // secret.
            val salt = ByteArray(SALT_SIZE).also(wireRandom::nextBytes)
            val cipher = RecordCipher(secret, salt)
            DataOutputStream(BufferedOutputStream(FileOutputStream(file))).use { output ->
                output.write(format)
                output.write(salt)
                output.writeInt(manifestClear.size)
                output.write(cipher.seal(manifestClear))
                for (reference in files) {
                    for (index in 0 until reference.count) {
                        coroutineContext.ensureActive()
                        val clear = vault.readChunk(reference, index)
                        try { output.write(cipher.seal(clear)) } finally { clear.fill(0) }
                    }
                }
            }
        } finally {
            manifestClear.fill(0)
        }
    }

    suspend fun read(file: File, vault: AttachmentVault, secret: ByteArray): Staged {
        val imported = LinkedHashMap<String, AttachmentRef>()
        try {
            // An empty file or one above the cap is rejected before any parsing.
            checkPacket(file.length() in 1..FILE_LIMIT)
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                checkPacket(exact(input, format.size).contentEquals(format))
                val cipher = RecordCipher(secret, exact(input, SALT_SIZE))
                val manifestLength = input.readInt()
                checkPacket(manifestLength in 1..MANIFEST_LIMIT)
                // The manifest is record 0, so it must be opened before any chunk.
                val manifestClear = cipher.open(exact(input, manifestLength + NONCE_SIZE + TAG_SIZE))
                val threads = try {
                    manifestClear.fromJson().array("threads").map(DorberiaThread::fromJson)
                } finally { manifestClear.fill(0) }
                // Threads are checked before any attachment is staged, so a bad manifest leaves
                // nothing to remove.
                validateThreads(threads)
                for (reference in attachments(threads)) {
                    // The copy is registered before its chunks are written, so a failure part way
                    // still removes it.
                    val staged = reference.localCopy()
                    imported[reference.id] = staged
                    for (index in 0 until reference.count) {
                        coroutineContext.ensureActive()
                        val clear = cipher.open(exact(input, reference.length(index) + NONCE_SIZE + TAG_SIZE))
                        try { vault.putChunk(staged, index, clear) } finally { clear.fill(0) }
                    }
                    vault.verify(staged)
                }
                // Trailing bytes after the last expected record make the archive invalid.
                checkPacket(input.read() == -1)
                return Staged(threads, imported)
            }
        } catch (error: Exception) {
            // Drop any attachments already staged from this archive.
            imported.values.forEach(vault::remove)
            throw error
        }
    }

    private fun validateThreads(threads: List<DorberiaThread>) {
        // Duplicate thread ids are rejected.
        checkPacket(threads.map { it.id }.toSet().size == threads.size)
        threads.forEach { thread ->
            checkPacket(
                thread.id.length in 1..256 &&
                    thread.title.length in 1..512 &&
                    thread.messages.size <= 5_000 &&
                    (thread.avatar == null || thread.avatar in 0..31) &&
                    thread.messages.map { it.id }.toSet().size == thread.messages.size,
            )
            thread.messages.forEach { uuid(it.id) }
        }
    }

    // Distinct attachments by id, in id order; a repeated id must carry the same contents.
    private fun attachments(threads: List<DorberiaThread>): List<AttachmentRef> =
        threads.flatMap { it.messages }.mapNotNull { it.attachment }
            .fold(LinkedHashMap<String, AttachmentRef>()) { values, reference ->
                reference.validate()
                // putIfAbsent returns null for a new id, which passes; for a repeated id it
                // returns the earlier reference, which must have the same contents.
                checkPacket(values.putIfAbsent(reference.id, reference)?.sameContents(reference) != false)
                values
            }.values.sortedBy(AttachmentRef::id)

    /**
     * readFully throws on a short file, which sends read into its cleanup path.
     */
    private fun exact(input: DataInputStream, length: Int): ByteArray =
        ByteArray(length).also(input::readFully)

    private class RecordCipher(secret: ByteArray, salt: ByteArray) {
        // HKDF-SHA256 uses the secret as input key, the archive salt as salt and the format header
        // as info to produce a 32-byte AES key.
        private val key = ByteArray(32).let { derived ->
            try {
                HKDFBytesGenerator(SHA256Digest()).run {
                    init(HKDFParameters(secret, salt, format))
                    generateBytes(derived, 0, derived.size)
                }
                SecretKeySpec(derived, "AES")
            } finally {
                derived.fill(0)
            }
        }
        private var sequence = 0L

        fun seal(clear: ByteArray): ByteArray {
            val nonce = ByteArray(NONCE_SIZE).also(wireRandom::nextBytes)
            // A sealed record is a 12-byte random nonce, then the ciphertext with its 16-byte tag
            // appended.
            return nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(clear)
        }

        fun open(record: ByteArray): ByteArray {
            val nonce = record.copyOf(NONCE_SIZE)
            // A wrong key, a changed byte or a record out of order makes tag verification fail
            // here.
            return cipher(Cipher.DECRYPT_MODE, nonce)
                .doFinal(record, NONCE_SIZE, record.size - NONCE_SIZE)
        }

        // The record counter is bound as associated data, so records cannot be reordered.
        private fun cipher(mode: Int, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(TAG_SIZE * 8, nonce))
            // Each call takes the next counter value, so in write the manifest gets 0 and chunks
            // follow in id order, and read must consume them the same way.
            updateAAD(ByteBuffer.allocate(8).putLong(sequence++).array())
        }
    }
}

private fun lowerHex(bytes: ByteArray) = StringBuilder(bytes.size * 2).also { out ->
    bytes.forEach { byte ->
        out.append("0123456789abcdef"[byte.toInt() and 255 shr 4])
        // Takes the low four bits; for 0xA7 this gives 7.
        out.append("0123456789abcdef"[byte.toInt() and 15])
    }
}.toString()
