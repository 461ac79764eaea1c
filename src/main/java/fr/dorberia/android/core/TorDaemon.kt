/*
 * Starts a Tor child process from the app's native library directory, drives it over a Unix
 * control socket, and moves length-prefixed frames between this app and onion hosts. start
 * prepares owner-only directories and socket paths, binds the inbound service socket and launches
 * Tor. It then polls the control socket until bootstrap completes and returns the service
 * hostname. Inbound handling, outbound exchange, media streams and push-broker posts each draw
 * from their own semaphore. Every LocalSocket passes through tracked so stop can close them all.
 * FramedSocket does the SOCKS5 handshake and framing under one absolute deadline; Control speaks
 * the control line protocol.
 */
package fr.dorberia.android.core

import java.time.Instant
import java.time.format.DateTimeParseException
import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

/**
 * Scans circuit-status lines for a BUILT client rendezvous circuit for this host that is in
 * HSCR_ESTABLISHED_WAITING and was created at least 30 seconds before now. Returns its numeric id
 * as text, or null. Lines whose first field is not an unsigned number, or whose TIME_CREATED is
 * missing or unparsable, are skipped rather than treated as errors.
 */
internal fun stalledRendezvousCircuit(
    circuits: List<String>,
    host: String,
    now: Instant,
): String? {
    // The query matches with or without the .onion suffix, so host abc.onion matches
    // REND_QUERY=abc or REND_QUERY=abc.onion.
    val query = "REND_QUERY=${host.removeSuffix(".onion")}"
    return circuits.firstNotNullOfOrNull { line ->
        val fields = line.split(' ')
        val id = fields.firstOrNull()?.toUIntOrNull() ?: return@firstNotNullOfOrNull null
        val onion = fields.getOrNull(1) == "BUILT" &&
            "PURPOSE=HS_CLIENT_REND" in fields &&
            "HS_STATE=HSCR_ESTABLISHED_WAITING" in fields &&
            (query in fields || "$query.onion" in fields)
        val created = fields.firstOrNull { it.startsWith("TIME_CREATED=") }
            ?.substringAfter('=')
            ?.let {
                try {
                    // TIME_CREATED has no zone; appending Z makes the code read it as UTC so it
                    // can be compared with now.
                    Instant.parse("${it}Z")
                } catch (_: DateTimeParseException) {
                    null
                }
            }
            ?: return@firstNotNullOfOrNull null
        // Example: with now at 12:00:40, a circuit created at 12:00:10 qualifies (30 s old) and
        // one created at 12:00:11 does not.
        if (onion && created <= now.minusSeconds(30L)) {
            id.toString()
        } else null
    }
}

/**
 * Runs the bundled Tor binary, hosts the onion service on a filesystem
 * LocalSocket in no-backup storage, and dials onions through Tor's SOCKS ports.
 */
class TorDaemon(context: Context) {
    /**
     * The empty child name makes root the no-backup directory itself; every Tor path below lives
     * there.
     */
    private val root = File(context.noBackupFilesDir, "")
    private val state = File(root, "state")
    private val service = File(root, "onion")
    private val incoming = File(root, "in")
    /**
     * Onion-only SOCKS socket, used by exchange and openMedia.
     */
    private val socks = File(root, "socks")
    /**
     * Non-onion SOCKS socket with IsolateSOCKSAuth, used only by postToPushBroker.
     */
    private val brokerSocks = File(root, "broker")
    private val controller = File(root, "control")
    /**
     * Written by Tor into its data directory because CookieAuthentication is on; connectControl
     * requires exactly 32 bytes.
     */
    private val cookie = File(state, "control_auth_cookie")
    private val executable = File(context.applicationInfo.nativeLibraryDir, "libtor.so")
    /**
     * Set once by stop and checked by the accept loop, exchange, openMedia, tracked and
     * recoverRendezvous.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Every open LocalSocket, guarded by synchronizing on the set itself; stop closes whatever
     * remains.
     */
    private val sockets = LinkedHashSet<LocalSocket>()
    private var listener: LocalSocket? = null
    private var daemon: Process? = null
    private var control: Control? = null
    /**
     * All four semaphores are used with tryAcquire, so a caller over the limit fails at once
     * instead of waiting.
     */
    private val inboundSlots = Semaphore(MAX_INBOUND)
    private val outboundSlots = Semaphore(MAX_OUTBOUND)
    private val mediaSlots = Semaphore(MAX_MEDIA_STREAMS)
    private val brokerSlots = Semaphore(2)
    /**
     * Handles inbound call-opening frames and returns true to keep the media stream. While null,
     * such frames are dropped and the socket closed.
     */
    @Volatile
    internal var mediaReceiver: (suspend (CallOpening, TorMediaStream) -> Boolean)? = null

    /**
     * Must succeed before exchange, openMedia or postToPushBroker can reach Tor's sockets. Returns
     * the onion hostname once bootstrap reaches 100 and a circuit is established. Throws
     * IOException if Tor exits, scope stops being active, or 65 s pass first.
     */
    suspend fun start(
        scope: CoroutineScope,
        receive: suspend (ByteArray) -> ByteArray?,
    ): String {
        listOf(root, state, service).forEach(::privateDirectory)
        listOf(controller, socks, brokerSocks, incoming).forEach {
            // AF_UNIX paths carry 107 bytes; keep one byte for the kernel NUL.
            check(it.absolutePath.toByteArray(Charsets.UTF_8).size < 108)
            // Socket files left from a previous run are removed, since binding a Unix socket to an
            // existing path fails.
            if (it.exists()) check(it.delete())
        }
        // The inbound socket is bound and restricted to owner read and write before Tor is
        // launched.
        listener = tracked(LocalSocket())
            .also { it.bind(address(incoming)) }
            .also { Os.chmod(incoming.absolutePath, 0b110_000_000) }
        // This LocalServerSocket constructor listens on the already-bound descriptor, so accept
        // works on it.
        val server = LocalServerSocket(listener!!.fileDescriptor)
        // An empty torrc serves as both the defaults and the main config, so every setting comes
        // from the command line below.
        val defaults = File(root, "torrc").also {
            it.writeText("")
            Os.chmod(it.absolutePath, 0b110_000_000)
        }
        // Inbound onion port 80 is forwarded to the incoming socket, and stderr is merged into
        // stdout. __OwningControllerProcess ties Tor's lifetime to this app's process.
        val process = ProcessBuilder(
            executable.absolutePath,
            "--defaults-torrc", defaults.absolutePath, "-f", defaults.absolutePath,
            "--DataDirectory", state.absolutePath,
            "--AvoidDiskWrites", "1", "--ClientOnly", "1", "--RunAsDaemon", "0",
            "--SafeLogging", "1", "--Log", "err stderr",
            "--ControlSocket", controller.absolutePath,
            "--CookieAuthentication", "1",
            "--SocksPort",
            "unix:${socks.absolutePath} OnionTrafficOnly IsolateDestAddr ExtendedErrors",
            "--SocksPort",
            "unix:${brokerSocks.absolutePath} NoOnionTraffic IsolateDestAddr IsolateSOCKSAuth",
            "--HiddenServiceDir", service.absolutePath,
            "--HiddenServiceVersion", "3",
            "--HiddenServicePort", "80 unix:${incoming.absolutePath}",
            "--__OwningControllerProcess", android.os.Process.myPid().toString(),
        ).redirectErrorStream(true).start()
        daemon = process
        // Drains and discards Tor's output so the child does not block on a full pipe.
        scope.launch(Dispatchers.IO) {
            runCatching {
                process.inputStream.use { stream ->
                    val buffer = ByteArray(1024)
                    while (isActive && stream.read(buffer) != -1) Unit
                }
            }
        }
        // The accept loop ends when accept or tracked throws IOException, as after stop, or when
        // scope is cancelled. Beyond MAX_INBOUND concurrent handlers, a new connection is closed
        // at once.
        scope.launch(Dispatchers.IO) {
            while (isActive && !stopped.get()) {
                val socket = try { tracked(server.accept()) } catch (_: IOException) { break }
                if (!inboundSlots.tryAcquire()) {
                    discard(socket)
                    continue
                }
                launch {
                    var transferred = false
                    try {
                        // The deadline is absolute, so the request read and the reply write share
                        // 30 s.
                        val stream = FramedSocket(socket, 30_000)
                        val frame = stream.read()
                        // A call-opening frame hands the socket to mediaReceiver. Any other frame
                        // goes to receive, and exactly one reply frame is written only if it
                        // returns bytes.
                        if (CallOpening.matches(frame)) {
                            // Returning here still runs the finally below, so the socket is
                            // closed.
                            val receiver = mediaReceiver ?: return@launch
                            val opening = CallOpening.parse(frame)
                            val media = reserveMedia(socket, opening.channel)
                            try {
                                // On false or an exception, media.close releases both the socket
                                // and the media slot.
                                transferred = receiver(opening, media)
                            } finally {
                                if (!transferred) media.close()
                            }
                        } else {
                            receive(frame)?.let(stream::write)
                        }
                    } catch (_: Exception) {
                    } finally {
                        // A media stream the receiver accepted keeps the
                        // socket; anything else is closed after one frame.
                        if (!transferred) discard(socket)
                        // Released on every path, errors included, so inbound capacity is not
                        // lost.
                        inboundSlots.release()
                    }
                }
            }
        }
        // Polls every 300 ms. A control connection is attempted only once both the control socket
        // and the cookie exist; a failed attempt leaves control null and is retried on the next
        // pass.
        val deadline = SystemClock.elapsedRealtime() + 65_000
        while (scope.isActive && process.isAlive && SystemClock.elapsedRealtime() < deadline) {
            if (control == null && controller.exists() && cookie.exists()) {
                control = runCatching { connectControl() }.getOrNull()
            }
            // Both bootstrap PROGRESS=100 and an established circuit are required. An IOException
            // from getInfo is not caught here and ends start.
            val ready = control?.run {
                getInfo("status/bootstrap-phase").split(' ').contains("PROGRESS=100") &&
                    getInfo("status/circuit-established") == "1"
            } == true
            // Tor writes hostname into the service directory; it is checked against onionAddress
            // before being returned.
            if (ready) return File(service, "hostname").readText().trim().also {
                checkPacket(onionAddress.matches(it))
            }
            delay(300)
        }
        throw IOException("Tor bootstrap did not complete")
    }

    /**
     * False after stop, while Tor is not running, before a control connection exists, or when the
     * query fails with IOException.
     */
    suspend fun isReady(): Boolean = withContext(Dispatchers.IO) {
        if (stopped.get() || daemon?.isAlive != true) return@withContext false
        try {
            control?.getInfo("status/circuit-established") == "1"
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Sends one frame to an onion host and returns its one reply frame. Beyond MAX_OUTBOUND
     * concurrent calls, it fails with "Tor queue full". dialMillis bounds the SOCKS handshake;
     * transferBudgetMillis, when given, bounds everything after entry.
     */
    suspend fun exchange(
        frame: ByteArray,
        host: String,
        dialMillis: Long = MESSAGE_DIAL_MILLIS,
        transferBudgetMillis: Long? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        checkPacket(onionAddress.matches(host) && frame.size in 1..MAX_FRAME && !stopped.get())
        // The budget starts before dialing, so dial time counts against it. Example: a 60000 ms
        // budget with a 20000 ms dial leaves about 40000 ms for write and read.
        val deadline = transferBudgetMillis?.let { SystemClock.elapsedRealtime() + it }
        if (!outboundSlots.tryAcquire()) throw IOException("Tor queue full")
        // If tracked throws, as after stop, the slot is returned here; from the next step on, the
        // outer finally returns it.
        val socket = try {
            tracked(LocalSocket())
        } catch (error: Throwable) {
            outboundSlots.release()
            throw error
        }
        try {
            socket.connect(address(socks))
            try {
                FramedSocket(socket, dialMillis).connect(host, 80)
            } catch (timeout: SocketTimeoutException) {
                discard(socket)
                // A full-length dial that times out may be stuck on a stale
                // rendezvous circuit.
                currentCoroutineContext().ensureActive()
                if (dialMillis >= MESSAGE_DIAL_MILLIS) recoverRendezvous(host)
                throw OnionUnreachable(timeout)
            } catch (failure: SocksFailure) {
                // The onion introduction failed; close the stalled rendezvous
                // circuit for this host.
                if (failure.status == ONION_INTRODUCTION_FAILED) {
                    discard(socket)
                    currentCoroutineContext().ensureActive()
                    recoverRendezvous(host)
                }
                // Only statuses that mean the onion cannot be reached become
                // OnionUnreachable; other failures are rethrown as they are.
                if (failure.status in unreachable) throw OnionUnreachable(failure)
                throw failure
            }
            // Without a budget the transfer gets a fresh 45 s; with one it gets whatever remains,
            // and a spent budget fails before anything is written.
            val timeout = deadline?.let { it - SystemClock.elapsedRealtime() } ?: MESSAGE_DIAL_MILLIS
            if (timeout <= 0) throw SocketTimeoutException("Tor stream expired")
            // A new FramedSocket starts a new deadline, so the dial's deadline no longer applies
            // to the transfer.
            FramedSocket(socket, timeout).run {
                write(frame)
                read()
            }
        } finally {
            // A second discard after the one in a catch block is tolerated: removing from the set
            // is idempotent and close errors are swallowed.
            discard(socket)
            outboundSlots.release()
        }
    }

    // Reaches the push broker through the non-onion SOCKS port, with a fresh
    // isolation credential on every attempt.
    internal suspend fun postToPushBroker(body: ByteArray): BrokerReply = withContext(Dispatchers.IO) {
        // At most two posts run at once; a third fails immediately.
        if (!brokerSlots.tryAcquire()) throw IOException("Dorberia push busy")
        try {
            // One 22 s budget covers both attempts. Each attempt's SOCKS phase gets at most 8 s
            // and its TLS request at most 10 s of what remains.
            val deadline = SystemClock.elapsedRealtime() + PUSH_TOTAL_MS
            fun attempt(): BrokerReply {
                val socket = tracked(LocalSocket())
                try {
                    socket.connect(address(brokerSocks))
                    // If nothing remains, the first updateSocketTimeout throws
                    // SocketTimeoutException.
                    FramedSocket(socket, PUSH_SOCKS_MS.coerceAtMost(deadline - SystemClock.elapsedRealtime()))
                        .connect(BROKER_HOST, 443, randomBytes(16).b64())
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    return TorHttps(socket, BROKER_HOST, PUSH_TLS_MS.coerceAtMost(remaining))
                        .post(BROKER_PATH, body)
                } finally { discard(socket) }
            }
            // Only IOException leads to a retry. ensureActive throws first if the caller was
            // cancelled, so a cancelled post is not retried.
            val transient = try { return@withContext attempt() } catch (failure: IOException) {
                currentCoroutineContext().ensureActive()
                failure
            }
            // Retry once, unless TLS verification failed or too little time
            // is left.
            if (transient is SSLException || deadline - SystemClock.elapsedRealtime() < 3_000) {
                throw transient
            }
            attempt()
        } finally { brokerSlots.release() }
    }

    // Dials the host, reserves a media slot and sends the call opening frame;
    // the reserved stream is closed if anything fails.
    internal suspend fun openMedia(host: String, opening: CallOpening): TorMediaStream {
        // reserved is set only once the media slot is held, so the catch below closes a stream
        // only when one exists. Before that, a reserveMedia failure discards the bare socket
        // itself.
        var reserved: TorMediaStream? = null
        return try {
            withContext(Dispatchers.IO) {
                checkPacket(onionAddress.matches(host) && !stopped.get())
                val socket = tracked(LocalSocket())
                val stream = try {
                    reserveMedia(socket, opening.channel)
                } catch (error: Exception) {
                    discard(socket)
                    throw error
                }
                reserved = stream
                socket.connect(address(this@TorDaemon.socks))
                // 15 s for the SOCKS dial, then the opening frame is written with 5_000 passed to
                // the stream.
                FramedSocket(socket, 15_000).connect(host, 80)
                val frame = opening.frame()
                stream.write(frame, 5_000)
                stream
            }
        } catch (error: Exception) {
            reserved?.close()
            throw error
        }
    }

    /**
     * Takes a media slot or throws. The lambda given to TorMediaStream discards the socket passed
     * to it and returns the slot; it is the only place media slots are released.
     */
    private fun reserveMedia(socket: LocalSocket, channel: CallChannel): TorMediaStream {
        if (!mediaSlots.tryAcquire()) throw IOException("Tor media queue full")
        return TorMediaStream(socket, channel) { closed ->
            discard(closed)
            mediaSlots.release()
        }
    }

    /**
     * Only the first call does anything. Shutting down the listener's descriptor makes a blocked
     * accept fail, ending the accept loop. All tracked sockets are then closed, and Tor gets up to
     * 800 ms to exit after destroy and another 800 ms after destroyForcibly.
     */
    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        listener?.fileDescriptor?.let { runCatching { Os.shutdown(it, OsConstants.SHUT_RDWR) } }
        // stopped is already set, and tracked checks it under this same lock, so the set cannot
        // gain sockets after this block.
        synchronized(sockets) {
            sockets.forEach { runCatching(it::close) }
            sockets.clear()
        }
        daemon?.let {
            if (it.isAlive) it.destroy()
            if (!it.waitFor(800, TimeUnit.MILLISECONDS)) {
                it.destroyForcibly()
                it.waitFor(800, TimeUnit.MILLISECONDS)
            }
        }
        listener = null
        control = null
        daemon = null
        mediaReceiver = null
    }

    /**
     * The stopped check and registration share the sockets lock, so a socket created during stop
     * is closed at once and IOException is thrown.
     */
    private fun tracked(socket: LocalSocket): LocalSocket = synchronized(sockets) {
        if (stopped.get()) {
            socket.close()
            throw IOException("Tor stopped")
        }
        sockets.add(socket)
        socket
    }

    private fun discard(socket: LocalSocket) {
        synchronized(sockets) { sockets.remove(socket) }
        runCatching(socket::close)
    }

    /**
     * Control replies have a 2 s read timeout. The 32-byte cookie is sent as 64 lowercase hex
     * digits and zeroed afterwards, even on failure.
     */
    private fun connectControl(takeOwnership: Boolean = true): Control {
        val socket = tracked(LocalSocket())
        try {
            socket.connect(address(controller))
            socket.soTimeout = 2_000
            val value = cookie.readBytes()
            return try {
                if (value.size != 32) throw IOException("Tor control cookie invalid")
                // Closing the Control discards its socket through this callback.
                Control(socket) { discard(socket) }.apply {
                    command("AUTHENTICATE ${value.joinToString("") { "%02x".format(it) }}")
                    // Only the main control connection takes ownership of
                    // the Tor process.
                    if (takeOwnership) command("TAKEOWNERSHIP")
                }
            } finally { value.fill(0) }
        } catch (error: Exception) {
            // Any failure, including a cookie of the wrong size, closes and untracks the socket
            // before rethrowing.
            discard(socket)
            throw error
        }
    }

    // Closes the stalled rendezvous circuit for host, if Tor reports one.
    private fun recoverRendezvous(host: String) {
        if (stopped.get()) return
        try {
            // A separate non-owning control connection is opened and closed each time. IOException
            // is swallowed, so exchange still throws its own dial error.
            connectControl(takeOwnership = false).use { channel ->
                val circuits = channel.circuitStatus()
                val stale = stalledRendezvousCircuit(circuits, host, Instant.now())
                if (stale != null && !stopped.get())
                    // IfUnused leaves the circuit open if streams still use it.
                    channel.command("CLOSECIRCUIT $stale IfUnused")
            }
        } catch (_: IOException) {
        }
    }

    /**
     * Mode 0700: only the owner can list, read or enter the directory.
     */
    private fun privateDirectory(directory: File) {
        check(directory.isDirectory || directory.mkdirs())
        Os.chmod(directory.absolutePath, 0b111_000_000)
    }

    private fun address(file: File): LocalSocketAddress =
        LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM)

    /**
     * Speaks the control line protocol over one socket; command accepts only 250 replies and turns
     * anything else into IOException.
     */
    private class Control(
        private val socket: LocalSocket,
        private val release: () -> Unit,
    ) : AutoCloseable {
        private val input = socket.inputStream.bufferedReader(Charsets.US_ASCII)

        // Synchronized so concurrent callers cannot interleave a request with another's reply. It
        // takes up to 8 lines of 4 to 2048 characters, each starting with 250 and then '-' (more
        // follows) or ' ' (last). The text after the four-character prefix is collected. Example:
        // "250-status/x=1" then "250 OK" gives ["status/x=1", "OK"].
        @Synchronized
        fun command(command: String): List<String> {
            send(command)
            val lines = ArrayList<String>()
            repeat(8) {
                val line = input.readLine() ?: throw IOException("Tor control closed")
                if (!line.startsWith("250") ||
                    line.length !in 4..2048 ||
                    (line[3] != ' ' && line[3] != '-')
                    ) {
                    throw IOException("Tor control reply invalid")
                }
                lines += line.substring(4)
                if (line[3] == ' ') return lines
            }
            throw IOException("Tor control reply too large")
        }

        // Reads the multi-line circuit-status reply.
        fun circuitStatus(): List<String> {
            send("GETINFO circuit-status")
            val begin = input.readLine()
            // An empty status arrives as a single "250-" line plus "250 OK". A non-empty one
            // arrives as a "250+" data block ended by a lone ".".
            if (begin == "250-circuit-status=") {
                if (input.readLine() != "250 OK") throw IOException("Tor control reply invalid")
                return emptyList()
            }
            if (begin != "250+circuit-status=") throw IOException("Tor control reply invalid")
            val lines = ArrayList<String>()
            // At most 256 lines of up to 2048 characters each; more throws.
            repeat(STATUS_LINES) {
                val line = input.readLine() ?: throw IOException("Tor control closed")
                if (line == ".") {
                    if (input.readLine() != "250 OK") throw IOException("Tor control reply invalid")
                    return lines
                }
                if (line.length > 2048) throw IOException("Tor circuit status invalid")
                lines += line
            }
            throw IOException("Tor circuit status too large")
        }

        // Returns the text after the first "key=" line. Example: "status/circuit-established=1"
        // gives "1".
        fun getInfo(key: String): String =
            command("GETINFO $key").firstOrNull { it.startsWith("$key=") }
                ?.substringAfter('=') ?: throw IOException("No control response")

        private fun send(command: String) {
            socket.outputStream.write("$command\r\n".toByteArray(Charsets.US_ASCII))
            socket.outputStream.flush()
        }

        override fun close() = release()

        private companion object {
            const val STATUS_LINES = 256
        }
    }

    // Length-prefixed frames over a SOCKS5 stream, bounded by one absolute
    // deadline.
    internal class FramedSocket(
        private val socket: LocalSocket,
        milliseconds: Long,
    ) {
        /**
         * The deadline is fixed at construction, so connect, write and read on one instance share
         * a single budget. Each blocking step sets soTimeout from what is left.
         */
        private val absoluteDeadline = SystemClock.elapsedRealtime() + milliseconds
        private val output = DataOutputStream(socket.outputStream)
        /**
         * The SOCKS5 greeting offers one method: 0 (no authentication), or 2 (username and
         * password) when an isolation key is given. The reply must select that method.
         */
        fun connect(host: String, port: Int, isolationKey: String? = null) {
            updateSocketTimeout()
            val method = if (isolationKey == null) 0 else 2
            output.write(byteArrayOf(5, 1, method.toByte()))
            checkPacket(readBytes(2).contentEquals(byteArrayOf(5, method.toByte())))
            if (isolationKey != null) {
                // RFC 1929 username/password; Tor isolates streams by these
                // credentials.
                val credential = isolationKey.toByteArray(Charsets.US_ASCII)
                // The username is the isolation key, whose length must fit one byte; the password
                // is the single character '0'.
                output.write(
                    byteArrayOf(1, credential.size.toByte()) + credential +
                        byteArrayOf(1, '0'.code.toByte()),
                )
                checkPacket(readBytes(2).contentEquals(byteArrayOf(1, 0)))
            }
            val name = host.toByteArray(Charsets.US_ASCII)
            // CONNECT uses address type 3 (domain name) with a one-byte name length, then a
            // big-endian port. Example: 443 becomes bytes 0x01, 0xBB.
            output.write(
                byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name +
                    byteArrayOf((port shr 8).toByte(), port.toByte()),
            )
            val head = readBytes(4)
            checkPacket(head[0] == 5.toByte() && head[2] == 0.toByte())
            // The code is passed unsigned: reply byte -14 becomes 0xF2 (242).
            if (head[1] != 0.toByte()) throw SocksFailure(head[1].toInt() and 0xFF)
            // The bound address is read and dropped: 4 bytes for IPv4, 16 for IPv6, or a
            // length-prefixed name, plus 2 port bytes. This leaves the stream at the first frame
            // byte.
            val remaining = when (head[3]) {
                1.toByte() -> 4
                4.toByte() -> 16
                3.toByte() -> readBytes(1)[0].toInt() and 0xFF
                else -> throw RejectedPacket()
            }
            readBytes(remaining + 2)
        }

        /**
         * DataOutputStream writes the 4-byte length big-endian, matching what read decodes.
         */
        fun write(bytes: ByteArray) {
            checkPacket(bytes.size in 1..MAX_FRAME)
            updateSocketTimeout()
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }

        /**
         * Example: header 00 00 01 00 announces a 256-byte frame; sizes outside 1 to MAX_FRAME are
         * rejected before any allocation.
         */
        fun read(): ByteArray {
            val size = ByteBuffer.wrap(readBytes(4)).int
            checkPacket(size in 1..MAX_FRAME)
            return readBytes(size)
        }

        /**
         * Reads straight from the descriptor. EAGAIN or ETIMEDOUT after the socket timeout becomes
         * SocketTimeoutException, other errno values become IOException, and a read of 0 means the
         * peer closed.
         */
        private fun readBytes(size: Int): ByteArray {
            val output = ByteArray(size)
            var done = 0
            while (done < size) {
                updateSocketTimeout()
                val bytesRead = try {
                    Os.read(socket.fileDescriptor, output, done, size - done)
                } catch (error: ErrnoException) {
                    if (error.errno == OsConstants.EAGAIN || error.errno == OsConstants.ETIMEDOUT) {
                        throw SocketTimeoutException("Tor read timed out").apply { initCause(error) }
                    }
                    throw IOException("Tor read failed", error)
                }
                if (bytesRead <= 0) throw IOException("Tor stream closed")
                done += bytesRead
            }
            return output
        }

        private fun updateSocketTimeout() {
            val remaining = absoluteDeadline - SystemClock.elapsedRealtime()
            // A soTimeout of 0 would mean no timeout, so a spent deadline throws instead.
            if (remaining <= 0) throw SocketTimeoutException("Tor stream expired")
            socket.soTimeout = remaining.toInt()
        }
    }

    companion object {
        /**
         * 1 MiB limit for frames in either direction.
         */
        private const val MAX_FRAME = 1_048_576
        private const val MESSAGE_DIAL_MILLIS = 45_000L
        private const val ONION_INTRODUCTION_FAILED = 0xF2
        private const val PUSH_SOCKS_MS = 8_000L
        private const val PUSH_TLS_MS = 10_000L
        private const val PUSH_TOTAL_MS = 22_000L
        private const val BROKER_HOST = "push-broker.example"
        private const val BROKER_PATH = "/.netlify/functions/push"

        private const val MAX_INBOUND = 8
        private const val MAX_OUTBOUND = 8
        private const val MAX_MEDIA_STREAMS = 4

        /**
         * SOCKS reply codes that exchange turns into OnionUnreachable; any other SocksFailure is
         * rethrown unchanged.
         */
        internal val unreachable = setOf(3, 4, 5, 6, 0xF0, 0xF2, 0xF3, 0xF7)
    }
}
