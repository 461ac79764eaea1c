/*
 * Sends one HTTPS POST over an already-connected LocalSocket by driving an SSLEngine by hand and
 * parsing the HTTP/1.1 reply itself. post() starts the handshake, encrypts the request head and
 * body, then pulls decrypted bytes one at a time through read() to parse the status line, headers
 * and a length-delimited or chunked body. The three ByteBuffers are shared state: incoming holds
 * ciphertext not yet unwrapped, plaintext holds decrypted bytes not yet consumed, and ciphertext
 * is scratch space for each wrap. Every step checks one deadline, so the whole exchange shares a
 * single time budget. Lines, header count and body size are all capped.
 */
package fr.dorberia.android.core

import android.net.LocalSocket
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngineResult

internal class TorHttps(
    private val socket: LocalSocket,
    private val host: String,
    timeoutMillis: Long,
) {

    /**
     * Absolute deadline on the elapsed-realtime clock, fixed at construction; remainingMillis()
     * measures against it.
     */
    private val timeout = SystemClock.elapsedRealtime() + timeoutMillis
    /**
     * Only TLS 1.2 and 1.3 are enabled, and HTTPS endpoint identification plus SNI make the engine
     * verify and name the given host.
     */
    private val engine = SSLContext.getDefault().createSSLEngine(host, 443).apply {
        useClientMode = true
        enabledProtocols = supportedProtocols
            .filter { it == "TLSv1.2" || it == "TLSv1.3" }
            .toTypedArray()
        sslParameters = sslParameters.also {
            it.endpointIdentificationAlgorithm = "HTTPS"
            it.serverNames = listOf(SNIHostName(host))
        }
    }
    private val input = socket.inputStream
    private val output = socket.outputStream
    /**
     * Starting with limit 0 gives an empty read-mode buffer, so the first unwrap underflows and
     * triggers a socket read, and read() sees no buffered plaintext.
     */
    private val incoming = ByteBuffer.allocate(TLS_BUFFER).apply { limit(0) }
    private val plaintext = ByteBuffer.allocate(TLS_BUFFER).apply { limit(0) }
    private val ciphertext = ByteBuffer.allocate(TLS_BUFFER)

    fun post(path: String, body: ByteArray): BrokerReply {
        // The request body must be 1 to 4096 bytes.
        require(body.size in 1..MAX_BODY)
        engine.beginHandshake()
        handshake()
        send(ByteBuffer.wrap(("POST $path HTTP/1.1\r\nHost: $host\r\n" +
              "Content-Type: application/json\r\nAccept: application/json\r\n" +
              "Connection: close\r\nContent-Length: ${body.size}\r\n\r\n")
            .toByteArray(Charsets.US_ASCII)))
        send(ByteBuffer.wrap(body))
        // At most three parts, so "HTTP/1.1 404 Not Found" yields status 404 and the reason phrase
        // is ignored.
        val status = line().split(' ', limit = 3).let { parts ->
            if (parts.size < 2 || parts[0] !in listOf("HTTP/1.1", "HTTP/1.0")) {
                throw IOException("Invalid broker response")
            }
            parts[1].toIntOrNull()?.takeIf { it in 200..599 }
                ?: throw IOException("Invalid broker status")
        }
        val headers = linkedMapOf<String, String>()
        // The loop runs MAX_HEADERS + 1 times so the blank terminator can still arrive after 32
        // headers, while a 33rd header line throws.
        for (index in 0..MAX_HEADERS) {
            val line = line()
            if (line.isEmpty()) break
            if (index == MAX_HEADERS) throw IOException("Broker headers too large")
            val separator = line.indexOf(':')
            if (separator < 1) throw IOException("Invalid broker header")
            val name = line.substring(0, separator).lowercase()
            val value = line.substring(separator + 1).trim()
            // A repeated content-length or transfer-encoding header is rejected, and any other
            // repeat keeps the last value.
            if (headers.put(name, value) != null &&
                name in setOf("content-length", "transfer-encoding")) {
                throw IOException("Ambiguous broker response")
            }
        }
        // For non-2xx replies the body is never read and an empty payload is returned.
        if (status !in 200..299) return BrokerReply(status, ByteArray(0))
        val length = headers["content-length"]
        val encoding = headers["transfer-encoding"]
        if (length != null && encoding != null) throw IOException("Ambiguous broker response")
        val payload = ByteArrayOutputStream()
        if (encoding.equals("chunked", ignoreCase = true)) {
            while (true) {
                // Chunk extensions after ';' are dropped and the size is hex, so "1a;x=y" gives
                // 26; trailers after the zero chunk are not read.
                val size = line().substringBefore(';').toIntOrNull(16)
                    ?: throw IOException("Invalid broker chunk")
                if (size == 0) break
                copyBytes(size, payload)
                if (line().isNotEmpty()) throw IOException("Invalid broker chunk")
            }
        } else {
            if (encoding != null) throw IOException("Unsupported broker encoding")
            if (length == null) throw IOException("Missing broker length")
            val count = length.toIntOrNull() ?: throw IOException("Invalid broker length")
            copyBytes(count, payload)
        }
        return BrokerReply(status, payload.toByteArray())
    }

    private fun handshake() {
        // Capping the loop at 128 steps keeps a handshake that never settles from spinning, and
        // each step also checks the deadline.
        repeat(128) {
            remainingMillis()
            when (engine.handshakeStatus) {
                SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING,
                SSLEngineResult.HandshakeStatus.FINISHED -> return
                // Wrapping an empty source lets the engine emit its pending handshake records.
                SSLEngineResult.HandshakeStatus.NEED_WRAP -> wrap(ByteBuffer.allocate(0))
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP,
                SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN -> receive()
                SSLEngineResult.HandshakeStatus.NEED_TASK -> {
                    (engine.delegatedTask ?: throw IOException("Missing TLS task")).run()
                }
            }
        }
        throw IOException("TLS handshake limit reached")
    }

    /**
     * A single wrap can consume only part of the buffer, so this loops and lets any handshake the
     * engine starts run before each wrap.
     */
    private fun send(bytes: ByteBuffer) {
        while (bytes.hasRemaining()) {
            handshake()
            wrap(bytes)
        }
    }

    private fun wrap(data: ByteBuffer) {
        ciphertext.clear()
        val result = engine.wrap(data, ciphertext)
        if (result.status != SSLEngineResult.Status.OK) throw IOException("TLS write failed")
        // The socket timeout is refreshed from the remaining budget before each blocking write.
        socket.soTimeout = remainingMillis()
        output.write(ciphertext.array(), 0, result.bytesProduced())
        output.flush()
    }

    private fun receive() {
        // plaintext is cleared below, so any unconsumed decrypted bytes would be lost.
        if (plaintext.hasRemaining()) throw IOException("Unexpected outstanding TLS data")
        while (true) {
            remainingMillis()
            plaintext.clear()
            val result = engine.unwrap(incoming, plaintext)
            plaintext.flip()
            when (result.status) {
                // OK can produce zero plaintext, for example from a handshake record, and callers
                // loop until bytes appear.
                SSLEngineResult.Status.OK -> return
                SSLEngineResult.Status.BUFFER_UNDERFLOW -> {
                    // compact() moves leftover ciphertext to the front in write mode; if the
                    // buffer is then full, the record cannot fit.
                    incoming.compact()
                    if (!incoming.hasRemaining()) throw IOException("TLS record too large")
                    socket.soTimeout = remainingMillis()
                    val read = input.read(
                        incoming.array(), incoming.position(), incoming.remaining())
                    if (read <= 0) throw EOFException("TLS stream closed")
                    incoming.position(incoming.position() + read)
                    incoming.flip()
                }
                else -> throw IOException("TLS read failed")
            }
        }
    }

    private fun read(): Int {
        while (!plaintext.hasRemaining()) {
            handshake()
            if (!plaintext.hasRemaining()) receive()
        }
        // The byte is returned unsigned, from 0 to 255.
        return plaintext.get().toInt() and 255
    }

    private fun line(): String {
        val bytes = ByteArrayOutputStream()
        while (bytes.size() < MAX_LINE) {
            val value = read()
            if (value == '\r'.code) {
                if (read() != '\n'.code) throw IOException("Invalid broker line ending")
                return bytes.toString(Charsets.US_ASCII.name())
            }
            // Only printable ASCII and tab are allowed, so a bare '\n' fails here and every line
            // must end with "\r\n".
            if (value < 32 && value != '\t'.code || value > 126) {
                throw IOException("Invalid broker header byte")
            }
            bytes.write(value)
        }
        throw IOException("Broker header too large")
    }
    private fun copyBytes(count: Int, result: ByteArrayOutputStream) {
        // The limit counts bytes already collected, so across chunks the total stays at most 4096;
        // after 4000 bytes, a 200-byte chunk throws.
        if (count < 0 || count > MAX_BODY - result.size()) {
            throw IOException("Broker response too large")
        }
        repeat(count) { result.write(read()) }
    }

    /**
     * Throws once the deadline has passed; otherwise returns the positive milliseconds left.
     */
    private fun remainingMillis(): Int {
        val value = timeout - SystemClock.elapsedRealtime()
        if (value <= 0L) throw SocketTimeoutException("Dorberia broker timed out")
        return value.toInt()
    }

    companion object {
        private const val MAX_LINE = 4096
        private const val MAX_HEADERS = 32
        private const val MAX_BODY = 4096
        /**
         * 64 KiB is enough room for a single TLS record in each buffer.
         */
        private const val TLS_BUFFER = 65536
    }
}
