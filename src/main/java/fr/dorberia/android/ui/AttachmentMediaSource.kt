/*
 * Serves an attachment's bytes to media players through random-access reads. It fetches one chunk
 * at a time from the vault and caches only the chunk it used last. readAt turns each absolute
 * position into a chunk index and an offset inside that chunk, loads a new chunk when the index
 * changes, and copies until the request is met. close wipes the cached chunk, and any read after
 * it fails. Both methods are synchronized, so the shared cache is only touched under one lock.
 */
package fr.dorberia.android.ui

import android.media.MediaDataSource
import fr.dorberia.android.core.AttachmentRef
import fr.dorberia.android.core.AttachmentVault
import java.io.IOException

class AttachmentMediaSource(
    private val ref: AttachmentRef,
    private val vault: AttachmentVault,
) : MediaDataSource() {
    private var chunk = ByteArray(0)
    /**
     * Index of the chunk held in chunk, or -1 when no chunk is valid.
     */
    private var current = -1
    private var closed = false

    override fun getSize(): Long = ref.size

    @Synchronized
    @Throws(IOException::class)
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (closed) throw IOException("Attachment source closed")
        if (size == 0) return 0
        // A position at or past the end reports end of data as -1.
        if (position < 0 || position >= ref.size) return -1
        // Clamps the request to the bytes left; for example, asking for 10 bytes at ref.size - 4
        // gives 4.
        val requested = minOf(ref.size - position, size.toLong()).toInt()
        var written = 0
        while (written < requested) {
            val absolute = position + written
            // Attachment data is stored in chunks of 196608 bytes (192 KiB).
            val index = (absolute / AttachmentRef.CHUNK_BYTES).toInt()
            // For example, position CHUNK_BYTES + 10 gives index 1 and inside 10.
            val inside = (absolute % AttachmentRef.CHUNK_BYTES).toInt()
            if (index != current) {
                // Cleared before loading, so a failed read cannot leave the wiped buffer marked as
                // a valid chunk.
                current = -1
                chunk.fill(0)
                try {
                    chunk = vault.readChunk(ref, index)
                } catch (cause: Exception) {
                    throw IOException("Attachment data unavailable", cause)
                }
                current = index
            }
            // A read that crosses a chunk boundary takes the tail of this chunk here, then loops
            // to load the next chunk.
            val available = minOf(chunk.size - inside, requested - written)
            chunk.copyInto(buffer, offset + written, inside, inside + available)
            written += available
        }
        return written
    }

    @Synchronized
    override fun close() {
        closed = true
        // Zeroes the cached bytes; the closed flag makes any later readAt throw.
        chunk.fill(0)
        chunk = ByteArray(0)
    }
}
