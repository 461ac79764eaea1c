/*
 * Stores attachment bytes as AES-GCM encrypted chunk files, one directory per attachment id, under
 * the app's no-backup storage. Content is imported whole from a content Uri or stream, fed in
 * pieces through a Draft, or placed chunk by chunk with putChunk. All of these paths go through
 * seal. readChunk decrypts and size-checks one chunk, verify re-hashes all chunks against the
 * stored SHA-256, and exportUri verifies before writing anything out. The vault's public and
 * internal methods are synchronized on the instance, but Draft methods are not.
 */
package fr.dorberia.android.core

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.InputStream
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Private encrypted storage for raw attachment bytes. The Android Keystore key
 * is unavailable off-device instead of being exported as an application secret,
 * and every 192 KiB chunk is independently authenticated in storage order so
 * one 128 MiB item never needs a heap-sized blob.
 */
class AttachmentVault(context: Context) {
    private val resolver = context.applicationContext.contentResolver
    private val root = File(context.noBackupFilesDir, "attachments")
    /**
     * Resolved on first use by seal or readChunk: reuses the key under KEY_ALIAS or generates an
     * AES-256 GCM key. Because randomized encryption is required, the Keystore picks each IV, so
     * seal reads the IV from the cipher instead of supplying one.
     */
    private val key: SecretKey by lazy {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey) ?: run {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            generator.generateKey()
        }
    }

    @Synchronized
    fun importUri(uri: Uri): AttachmentRef {
        check(uri.scheme == ContentResolver.SCHEME_CONTENT)
        // The display name falls back to "Dorberia" when the cursor is empty, the column is null,
        // or AttachmentRef.validName rejects the name.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null }
            ?.takeIf { AttachmentRef.validName(it) } ?: "Dorberia"
        val type = AttachmentRef.typeForMime(resolver.getType(uri))
        return resolver.openInputStream(uri)?.use { importStream(it, name, type) }
            ?: throw IllegalStateException("Unable to open attachment")
    }

    @Synchronized
    internal fun importStream(input: InputStream, name: String, type: String): AttachmentRef {
        // Every chunk is full-sized except possibly the last one. An empty stream seals no chunks
        // and yields a ref with total 0.
        val id = uid()
        val digest = MessageDigest.getInstance("SHA-256")
        val chunk = ByteArray(AttachmentRef.CHUNK_BYTES)
        var total = 0L
        var index = 0
        try {
            while (true) {
                val read = readChunkInto(input, chunk)
                if (read == 0) break
                total += read
                // 128 MiB limit per attachment
                checkPacket(total <= AttachmentRef.MAX_BYTES)
                digest.update(chunk, 0, read)
                seal(id, index++, chunk, read)
            }
            val ref = AttachmentRef(id, name, type, total, digest.digest())
            ref.validate()
            return ref
        } catch (error: Exception) {
            // Any failure removes every chunk already sealed under this id, leaving no partial
            // attachment behind.
            directory(id).deleteRecursively()
            throw error
        } finally {
            chunk.fill(0)
        }
    }

    @Synchronized
    internal fun putChunk(ref: AttachmentRef, index: Int, bytes: ByteArray) {
        ref.validate()
        // The length must equal ref.length(index) exactly, so a short or long chunk is never
        // sealed.
        checkPacket(bytes.size == ref.length(index))
        val file = file(ref.id, index)
        // Re-sending an existing chunk decrypts and compares it instead of overwriting it, which
        // makes repeated delivery idempotent.
        if (file.baseFile.isFile) {
            // An already stored chunk may only be presented again with identical bytes.
            val stored = readChunk(ref, index)
            try {
                checkPacket(stored.contentEquals(bytes))
            } finally {
                stored.fill(0)
            }
        } else {
            seal(ref.id, index, bytes, bytes.size)
        }
    }

    @Synchronized
    internal fun readChunk(ref: AttachmentRef, index: Int): ByteArray {
        ref.validate()
        val expectedPlain = ref.length(index)
        val packet = ByteArray(OVERHEAD + expectedPlain)
        file(ref.id, index).openRead().use { input ->
            checkPacket(input.channel.size() == packet.size.toLong())
            checkPacket(readChunkInto(input, packet) == packet.size && packet[0] == FORMAT)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, packet.copyOfRange(1, 13)),
        )
        // The AAD binds the id and index, so a chunk file moved to another position or attachment
        // fails GCM tag verification in doFinal.
        cipher.updateAAD(aad(ref.id, index))
        val plain = cipher.doFinal(packet, 13, packet.size - 13)
        checkPacket(plain.size == expectedPlain)
        return plain
    }

    @Synchronized
    internal fun verify(ref: AttachmentRef) {
        ref.validate()
        val digest = MessageDigest.getInstance("SHA-256")
        for (index in 0 until ref.count) {
            val chunk = readChunk(ref, index)
            digest.update(chunk)
            chunk.fill(0)
        }
        // MessageDigest.isEqual compares the two hashes without stopping at the first differing
        // byte.
        checkPacket(MessageDigest.isEqual(ref.sha256, digest.digest()))
    }

    @Synchronized
    fun exportUri(ref: AttachmentRef, uri: Uri) {
        check(uri.scheme == ContentResolver.SCHEME_CONTENT)
        // Every chunk is decrypted and hashed before the output is opened, so a corrupt attachment
        // fails without touching the target. Chunks are then decrypted a second time for writing.
        verify(ref)
        // Mode "wt" truncates any existing content at the target.
        resolver.openOutputStream(uri, "wt")?.use { output ->
            for (index in 0 until ref.count) {
                val chunk = readChunk(ref, index)
                try {
                    output.write(chunk)
                } finally {
                    chunk.fill(0)
                }
            }
        } ?: throw IllegalStateException("Unable to save attachment")
    }

    @Synchronized
    internal fun remove(ref: AttachmentRef) {
        directory(ref.id).deleteRecursively()
    }

    internal fun newDraft(name: String, type: String): Draft = Draft(name, type)

    /**
     * Collects appended bytes into a chunk-sized buffer and seals each full buffer under a fresh
     * id. finish seals the remainder, and discard deletes everything sealed so far.
     */
    inner class Draft(private val name: String, private val type: String) {
        private val id = uid()
        private val digest = MessageDigest.getInstance("SHA-256")
        private val pending = ByteArray(AttachmentRef.CHUNK_BYTES)
        private var used = 0
        private var index = 0
        private var size = 0L
        private var closed = false

        fun append(bytes: ByteArray) {
            check(!closed)
            // Capping each append at one buffer means at most one flush per call. With buffer size
            // N, used = 100 and an N-byte append, N-100 bytes fill the buffer, it flushes, and the
            // last 100 bytes start the next chunk. That single flush is what lets the error path
            // restore from start.
            check(bytes.size <= pending.size)
            val nextSize = size + bytes.size
            checkPacket(nextSize <= AttachmentRef.MAX_BYTES)
            val start = used
            var offset = 0
            while (offset < bytes.size) {
                val copy = minOf(bytes.size - offset, pending.size - used)
                bytes.copyInto(pending, used, offset, offset + copy)
                used += copy
                offset += copy
                if (used == pending.size) {
                    try {
                        flush()
                    } catch (error: Exception) {
                        // Restore the buffer to its state before this call so
                        // the caller can retry or discard.
                        pending.fill(0, start, pending.size)
                        used = start
                        throw error
                    }
                }
            }
            // The digest and size are updated only after the copy and flush succeed, so a failed
            // append leaves both unchanged.
            digest.update(bytes)
            size += bytes.size
        }

        fun finish(): AttachmentRef {
            check(!closed)
            if (used > 0) flush()
            val ref = AttachmentRef(id, name, type, size, digest.digest())
            ref.validate()
            // closed is set only after validation, so a Draft whose ref fails validation stays
            // open.
            closed = true
            return ref
        }

        fun discard() {
            pending.fill(0)
            closed = true
            directory(id).deleteRecursively()
        }

        private fun flush() {
            seal(id, index, pending, used)
            index++
            pending.fill(0)
            used = 0
        }
    }

    private fun seal(id: String, index: Int, plain: ByteArray, length: Int) {
        val directory = directory(id)
        check(directory.isDirectory || directory.mkdirs())
        // The free-space check covers only this chunk's sealed size, not the rest of the
        // attachment.
        check(directory.usableSpace >= length.toLong() + OVERHEAD)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad(id, index))
        // The layout written below is the format byte, a 12-byte IV, then ciphertext with its tag,
        // which matches the offsets readChunk parses.
        check(cipher.iv.size == 12)
        val atomicFile = file(id, index)
        val stream = atomicFile.startWrite()
        try {
            stream.write(FORMAT.toInt())
            stream.write(cipher.iv)
            stream.write(cipher.doFinal(plain, 0, length))
            // AtomicFile writes to a separate file and commits on finishWrite. failWrite drops the
            // partial write, so a chunk file is either complete or absent.
            atomicFile.finishWrite(stream)
        } catch (error: Exception) {
            atomicFile.failWrite(stream)
            throw error
        }
    }

    private fun readChunkInto(input: InputStream, bytes: ByteArray): Int {
        var offset = 0
        while (offset < bytes.size) {
            val read = input.read(bytes, offset, bytes.size - offset)
            if (read < 0) break
            // A stream that returns 0 for a non-empty request would otherwise loop forever. A
            // result below bytes.size means end of stream was reached.
            check(read > 0)
            offset += read
        }
        return offset
    }

    private fun directory(id: String): File = File(root, uuid(id))

    private fun file(id: String, index: Int): AtomicFile = AtomicFile(File(directory(id), index.toString()))

    private fun aad(id: String, index: Int): ByteArray =
        "Dorberia Android attachment v1/$id/$index".toByteArray(Charsets.US_ASCII)

    companion object {
        private const val FORMAT: Byte = 1
        private const val KEY_ALIAS = "fr.dorberia.android.attachments.v1"

        // Format byte, 12-byte IV and 16-byte GCM tag
        private const val OVERHEAD = 29
    }
}
