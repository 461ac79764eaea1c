/*
 * Turns an attachment into a sequential InputStream. It keeps its own read position and hands each
 * read to an AttachmentMediaSource.
 */
package fr.dorberia.android.ui

import fr.dorberia.android.core.AttachmentRef
import fr.dorberia.android.core.AttachmentVault
import java.io.IOException
import java.io.InputStream

internal class AttachmentStream(
    ref: AttachmentRef,
    vault: AttachmentVault,
) : InputStream() {
    private var position = 0L
    private val source = AttachmentMediaSource(ref, vault)
    private val bytes = ByteArray(1)

    @Throws(IOException::class)
    override fun read(): Int {
        val count = read(bytes, 0, 1)
        // Masks the byte to 0..255, so a stored 0xff byte is not read as end of stream.
        return if (count == 1) bytes[0].toInt() and 0xff else -1
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = source.readAt(position, buffer, offset, length)
        // The position moves only by bytes actually read, so -1 at the end leaves it unchanged.
        if (count > 0) position += count
        return count
    }

    override fun close() {
        source.close()
        bytes.fill(0)
    }
}
