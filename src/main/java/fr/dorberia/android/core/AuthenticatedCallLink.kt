/*
 * Wraps a TorMediaStream with a CallWire so that each read is opened and each write is sealed.
 * dial sends an opening and waits for an acknowledgement. accept checks an opening, runs the
 * authenticated hook, then writes an acknowledgement. Any failure in these steps closes both the
 * codec and the stream before rethrowing.
 */
package fr.dorberia.android.core

internal class AuthenticatedCallLink private constructor(
    private val stream: TorMediaStream,
    private val codec: CallWire,
) {
    val channel: CallChannel
        get() = stream.channel

    suspend fun read(): ByteArray = useLink { codec.open(stream.read()) }

    suspend fun write(media: ByteArray) {
        useLink { stream.write(codec.seal(media)) }
    }

    fun close() {
        codec.close()
        stream.close()
    }

    // Closes the link when the action fails, then rethrows.
    private suspend fun <T> useLink(action: suspend () -> T): T = try {
        action()
    } catch (error: Exception) {
        close()
        throw error
    }

    companion object {
        suspend fun dial(host: String, daemon: TorDaemon, codec: CallWire): AuthenticatedCallLink {
            val stream = try {
                daemon.openMedia(host, codec.makeOpening())
            } catch (error: Exception) {
                // No link exists yet, so useLink cannot clean up; only the codec needs closing.
                codec.close()
                throw error
            }
            val link = AuthenticatedCallLink(stream, codec)
            return link.useLink {
                codec.acceptAcknowledgement(stream.read(STREAM_TIMEOUT_MS))
                link
            }
        }

        suspend fun accept(
            opening: CallOpening,
            stream: TorMediaStream,
            codec: CallWire,
            authenticated: suspend () -> Unit = {},
        ): AuthenticatedCallLink {
            val link = AuthenticatedCallLink(stream, codec)
            return link.useLink {
                codec.acceptOpening(opening)
                // If this throws, no acknowledgement is sent and the link closes.
                authenticated()
                stream.write(codec.makeAcknowledgement(), STREAM_TIMEOUT_MS)
                link
            }
        }

        /**
         * Applies only to the handshake read and write; later reads and writes pass no timeout.
         */
        private const val STREAM_TIMEOUT_MS = 5_000L
    }
}
