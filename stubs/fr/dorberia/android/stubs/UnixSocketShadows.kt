// Stand-in for the unix-socket system calls that Robolectric leaves as no-ops (LocalSocketImpl's natives,
// libcore.io.Linux socket/listen/accept/read/shutdown/chmod/SO_*TIMEO and BlockGuardOs.close), backed by UnixSocket.
// Installed for every Robolectric run by the shadows= line of src/test/resources/robolectric.properties.
package fr.dorberia.android.stubs

import android.net.LocalSocketAddress
import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructTimeval
import java.io.FileDescriptor
import java.io.IOException
import java.net.SocketAddress
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBlockGuardOs
import org.robolectric.shadows.ShadowLinux

/**
 * The natives of android.net.LocalSocketImpl; its Java code (streams, options, close) runs unchanged on top of them
 * and of [ShadowUnixLinux]. Only the filesystem namespace exists: the JDK has no abstract unix socket names.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
class ShadowLocalSocketImpl {
    @Implementation
    fun connectLocal(fd: FileDescriptor?, name: String, namespace: Int) =
        io { UnixSocket.get(fd, "connect").connect(filesystem(name, namespace)) }

    @Implementation
    fun bindLocal(fd: FileDescriptor?, name: String, namespace: Int) =
        io { UnixSocket.get(fd, "bind").bind(filesystem(name, namespace)) }

    @Implementation
    fun readba_native(bytes: ByteArray, offset: Int, length: Int, fd: FileDescriptor?): Int =
        io { UnixSocket.get(fd, "read").read(bytes, offset, length) }

    @Implementation
    fun read_native(fd: FileDescriptor?): Int {
        val one = ByteArray(1)
        return if (readba_native(one, 0, 1, fd) == 1) one[0].toInt() and 0xFF else -1
    }

    @Implementation
    fun writeba_native(bytes: ByteArray, offset: Int, length: Int, fd: FileDescriptor?) =
        io { UnixSocket.get(fd, "write").write(bytes, offset, length) }

    @Implementation
    fun write_native(byte: Int, fd: FileDescriptor?) = writeba_native(byteArrayOf(byte.toByte()), 0, 1, fd)

    private fun filesystem(name: String, namespace: Int): String {
        if (namespace != LocalSocketAddress.Namespace.FILESYSTEM.ordinal) {
            throw IOException("only filesystem unix sockets are stood in for")
        }
        return name
    }

    /** The natives report every failure, a timeout (EAGAIN) included, as IOException. */
    private fun <T> io(call: () -> T): T = try {
        call()
    } catch (error: ErrnoException) {
        throw error.rethrowAsIOException()
    }
}

/**
 * The unix-socket calls of libcore.io.Linux (reached through android.system.Os) for descriptors made by
 * [UnixSocket]; other descriptors keep Robolectric's behaviour. Extends ShadowLinux so its file calls stay in place.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowUnixLinux : ShadowLinux() {
    @Implementation
    fun socket(domain: Int, type: Int, protocol: Int): FileDescriptor? =
        if (domain == OsConstants.AF_UNIX && type == OsConstants.SOCK_STREAM) UnixSocket.create() else null

    @Implementation
    fun listen(fd: FileDescriptor?, backlog: Int) {
        UnixSocket.of(fd)?.listen()
    }

    @Implementation
    fun accept(fd: FileDescriptor?, peerAddress: SocketAddress?): FileDescriptor? = UnixSocket.of(fd)?.accept()

    /** Os.read on a socket: 0 at end of stream, ErrnoException(EAGAIN) when SO_RCVTIMEO passes. */
    @Implementation
    fun read(fd: FileDescriptor?, bytes: ByteArray, offset: Int, length: Int): Int {
        val socket = UnixSocket.of(fd) ?: return 0
        return try {
            socket.read(bytes, offset, length).coerceAtLeast(0)
        } catch (error: IOException) {
            throw ErrnoException("read", OsConstants.EIO, error)
        }
    }

    @Implementation
    fun shutdown(fd: FileDescriptor?, how: Int) {
        UnixSocket.of(fd)?.shutdown(how)
    }

    @Implementation
    fun setsockoptTimeval(fd: FileDescriptor?, level: Int, option: Int, value: StructTimeval) {
        val socket = UnixSocket.of(fd) ?: return
        if (option == OsConstants.SO_RCVTIMEO) socket.readTimeoutMillis = value.toMillis()
        if (option == OsConstants.SO_SNDTIMEO) socket.writeTimeoutMillis = value.toMillis()
    }

    /** chmod on any path, socket files included; only the permission bits apply. */
    @Implementation
    fun chmod(path: String, mode: Int) {
        // PosixFilePermission lists owner, group, others, each read/write/execute: the bits 0400 down to 0001.
        val permissions = PosixFilePermission.values().filterIndexed { bit, _ -> mode and (0b100_000_000 shr bit) != 0 }
        try {
            Files.setPosixFilePermissions(Path.of(path), permissions.toSet())
        } catch (missing: NoSuchFileException) {
            throw ErrnoException("chmod", OsConstants.ENOENT, missing)
        } catch (error: IOException) {
            throw ErrnoException("chmod", OsConstants.EIO, error)
        }
    }
}

/**
 * Os.close: Robolectric's ShadowBlockGuardOs ends every close there, before libcore.io.Linux, so sockets are
 * closed at this level; other descriptors keep that no-op.
 */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
class ShadowUnixBlockGuardOs : ShadowBlockGuardOs() {
    @Implementation
    override fun close(fd: FileDescriptor?) {
        UnixSocket.close(fd)
    }
}
