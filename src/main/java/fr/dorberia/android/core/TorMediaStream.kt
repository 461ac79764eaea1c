/*
 * Carries length-prefixed binary frames over a local socket, running each blocking read or write
 * on the IO dispatcher under a timeout. The operation helper admits at most one read and one write
 * at a time. Any failure, cancellation or timeout closes the stream for good.
 */
package fr.dorberia.android.core

import android.net.LocalSocket
import android.system.Os
import android.system.OsConstants
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal class TorMediaStream(
    private val socket: LocalSocket,
    val channel: CallChannel,
    private val release: (LocalSocket) -> Unit,
) {
    private val closed = AtomicBoolean()
    /**
     * Busy flags, one per direction, so a second concurrent read or write fails instead of
     * interleaving bytes.
     */
    private val reading = AtomicBoolean()
    private val writing = AtomicBoolean()

    suspend fun read(timeout: Long = 12_000L): ByteArray =
        withTimeoutOrNull(timeout) {
            operation(reading) {
                val input = DataInputStream(socket.inputStream)
                // Each frame starts with a four-byte big-endian length; 0 or anything above
                // maxFrame is rejected before a buffer is allocated.
                val length = input.readInt()
                checkPacket(length in 1..channel.maxFrame)
                ByteArray(length).also(input::readFully)
            }
        } ?: throw IOException("Media read timed out")

    suspend fun write(frame: ByteArray, timeout: Long = 1500L) {
        checkPacket(frame.size in 1..channel.maxFrame)
        // A timeout cancels the operation, whose cancellation handler closes the stream, so later
        // calls fail too.
        withTimeoutOrNull(timeout) {
            operation(writing) {
                DataOutputStream(socket.outputStream).apply {
                    write(
                        ByteBuffer.allocate(Int.SIZE_BYTES + frame.size)
                            .putInt(frame.size)
                            .put(frame)
                            .array(),
                    )
                    flush()
                }
            }
        } ?: throw IOException("Media write timed out")
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Shutting down both directions unblocks a thread stuck in I/O; errors are ignored so
        // release still runs exactly once.
        runCatching { Os.shutdown(socket.fileDescriptor, OsConstants.SHUT_RDWR) }
        release(socket)
    }

    private suspend fun <T> operation(direction: AtomicBoolean, action: () -> T): T =
        suspendCancellableCoroutine { continuation ->
            if (closed.get() || !direction.compareAndSet(false, true)) {
                continuation.resumeWithException(IOException("Media stream unavailable"))
                return@suspendCancellableCoroutine
            }
            continuation.invokeOnCancellation { close() }
            Dispatchers.IO.dispatch(continuation.context) {
                val result =
                    try {
                        Result.success(action())
                    } catch (e: Exception) {
                        close()
                        Result.failure(e)
                    } finally {
                        // Cleared before resuming so the caller can start its next operation in
                        // this direction right away.
                        direction.set(false)
                    }
                continuation.resumeWith(result)
            }
        }
}
