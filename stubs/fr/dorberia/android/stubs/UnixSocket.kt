// Stand-in for the AF_UNIX socket behind a LocalSocket descriptor, which Robolectric never creates (Os.socket gives
// null): a JDK 16+ unix-domain channel, so bytes go over a real socket file that other processes can use too.
package fr.dorberia.android.stubs

import android.system.ErrnoException
import android.system.OsConstants
import java.io.FileDescriptor
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ClosedSelectorException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

/**
 * One socket: created unconnected by Os.socket, then either connected (a non-blocking [SocketChannel] waited
 * on through selectors, so SO_RCVTIMEO/SO_SNDTIMEO can end a wait with EAGAIN) or bound (a listening
 * [ServerSocketChannel]: the JDK binds and listens in one step, so listen() has nothing left to do).
 */
internal class UnixSocket private constructor(accepted: SocketChannel?) {
    @Volatile private var channel: SocketChannel? = null
    @Volatile private var server: ServerSocketChannel? = null
    @Volatile var readTimeoutMillis = 0L
    @Volatile var writeTimeoutMillis = 0L
    private var readSelector: Selector? = null
    private var writeSelector: Selector? = null

    init {
        accepted?.let(::attach)
    }

    fun connect(path: String) {
        if (channel != null || server != null) throw IOException("socket already connected or bound")
        attach(SocketChannel.open(UnixDomainSocketAddress.of(path)))
    }

    /** Like Android's bind of a filesystem name, a stale socket file is removed first. */
    fun bind(path: String) {
        if (channel != null || server != null) throw IOException("socket already connected or bound")
        Files.deleteIfExists(Path.of(path))
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
    }

    fun listen() {
        if (server == null) throw ErrnoException("listen", OsConstants.EINVAL)
    }

    fun accept(): FileDescriptor {
        val listening = server ?: throw ErrnoException("accept", OsConstants.EINVAL)
        return try {
            register(UnixSocket(listening.accept()))
        } catch (closed: ClosedChannelException) {
            // A listening socket shut down or closed on another thread ends accept(), as on Linux.
            throw ErrnoException("accept", OsConstants.EINVAL, closed)
        }
    }

    /** Reads at most [length] bytes: -1 at end of stream, ErrnoException(EAGAIN) once the read timeout passes. */
    fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val connected = channel ?: throw ErrnoException("read", OsConstants.ENOTCONN)
        val buffer = ByteBuffer.wrap(bytes, offset, length)
        val selector = synchronized(this) { readSelector } ?: throw ErrnoException("read", OsConstants.EBADF)
        return synchronized(selector) {
            whileWaiting("read", selector, readTimeoutMillis) { connected.read(buffer).takeIf { it != 0 } }
        }
    }

    /** Writes every byte, waiting while the peer's buffer is full, up to the write timeout. */
    fun write(bytes: ByteArray, offset: Int, length: Int) {
        val connected = channel ?: throw ErrnoException("write", OsConstants.ENOTCONN)
        val buffer = ByteBuffer.wrap(bytes, offset, length)
        val selector = synchronized(this) { writeSelector } ?: throw ErrnoException("write", OsConstants.EBADF)
        synchronized(selector) {
            while (buffer.hasRemaining()) {
                whileWaiting("write", selector, writeTimeoutMillis) { connected.write(buffer).takeIf { it != 0 } }
            }
        }
    }

    fun shutdown(how: Int) {
        server?.let {
            // The JDK has no shutdown for a listening channel; closing it ends a pending accept() the same way.
            it.close()
            return
        }
        val connected = channel ?: throw ErrnoException("shutdown", OsConstants.ENOTCONN)
        try {
            if (how == OsConstants.SHUT_RD || how == OsConstants.SHUT_RDWR) connected.shutdownInput()
            if (how == OsConstants.SHUT_WR || how == OsConstants.SHUT_RDWR) connected.shutdownOutput()
        } catch (closed: ClosedChannelException) {
            throw ErrnoException("shutdown", OsConstants.EBADF, closed)
        }
        wakeUp()
    }

    fun close() {
        server?.close()
        channel?.close()
        synchronized(this) {
            wakeUp()
            // Closing the selectors also deregisters the channel, which lets the JDK release its descriptor.
            readSelector?.close()
            writeSelector?.close()
            readSelector = null
            writeSelector = null
        }
    }

    private fun attach(connected: SocketChannel) {
        connected.configureBlocking(false)
        synchronized(this) {
            readSelector = Selector.open().also { connected.register(it, SelectionKey.OP_READ) }
            writeSelector = Selector.open().also { connected.register(it, SelectionKey.OP_WRITE) }
        }
        channel = connected
    }

    private fun wakeUp() = synchronized(this) {
        readSelector?.wakeup()
        writeSelector?.wakeup()
    }

    /** Runs [attempt] until it gives a result, waiting on [selector] in between, for at most [timeout] ms (0: forever). */
    private fun whileWaiting(call: String, selector: Selector, timeout: Long, attempt: () -> Int?): Int {
        val deadline = if (timeout > 0) System.nanoTime() + timeout * 1_000_000 else 0L
        try {
            while (true) {
                attempt()?.let { return it }
                val wait = if (deadline == 0L) 0L else (deadline - System.nanoTime()) / 1_000_000
                if (deadline != 0L && wait <= 0) throw ErrnoException(call, OsConstants.EAGAIN)
                selector.select(wait)
                selector.selectedKeys().clear()
            }
        } catch (closed: ClosedChannelException) {
            throw ErrnoException(call, OsConstants.EBADF, closed)
        } catch (closed: ClosedSelectorException) {
            throw ErrnoException(call, OsConstants.EBADF, closed)
        }
    }

    companion object {
        private val open = HashMap<FileDescriptor, UnixSocket>()

        /** Os.socket(AF_UNIX, SOCK_STREAM, 0): a descriptor for a socket not yet connected or bound. */
        fun create(): FileDescriptor = register(UnixSocket(null))

        private fun register(socket: UnixSocket) = FileDescriptor().also { synchronized(open) { open[it] = socket } }

        /** The socket behind a descriptor these stand-ins made, or null for any other descriptor. */
        fun of(fd: FileDescriptor?): UnixSocket? = synchronized(open) { open[fd] }

        fun get(fd: FileDescriptor?, call: String): UnixSocket = of(fd) ?: throw ErrnoException(call, OsConstants.EBADF)

        fun close(fd: FileDescriptor?) {
            synchronized(open) { open.remove(fd) }?.close()
        }
    }
}
