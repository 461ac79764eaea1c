// Stand-ins for the devices a voice message is recorded with, which Robolectric lacks: a microphone (its
// AudioRecord shadow hands out silence as fast as it is read) and the AAC voice encoder (its MediaCodec shadow has
// 512-byte buffers and no AAC encoder). The microphone gives silence at the real pace of the record's sample rate;
// the encoder frames 16-bit PCM in 1024-sample frames, as an AAC encoder does, each frame's payload being the PCM.
package fr.dorberia.android.stubs

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Installs both in every sandbox before the application is created (found through
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin); Robolectric
 * resets the shadows' registrations after each test.
 */
class InstallVoiceStandIns : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowAudioRecord.setSourceProvider { record -> microphones.getOrPut(record) { Microphone(record) } }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, AacVoiceEncoder()))
    }
}

/** One AAC frame: 1024 samples of 16-bit mono PCM. */
private const val FRAME_BYTES = 2048

private val microphones = Collections.synchronizedMap(WeakHashMap<AudioRecord, Microphone>())

/** Silence for one AudioRecord, at its rate from its first read on: a read gets what has been "heard" since. */
private class Microphone(record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
    private val frame = record.channelCount * when (record.audioFormat) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> 2
    }
    private val bytesPerSecond = record.sampleRate.toLong() * frame
    private val start = System.nanoTime()
    private var delivered = 0L

    @Synchronized
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        while (true) {
            val due = (System.nanoTime() - start) * bytesPerSecond / 1_000_000_000L - delivered
            val count = minOf(due, sizeInBytes.toLong()).toInt().let { it - it % frame }
            if (count > 0 || !isBlocking) {
                audioData.fill(0, offsetInBytes, offsetInBytes + count)
                delivered += count
                return count
            }
            Thread.sleep(2)
        }
    }
}

/**
 * Gathers PCM into whole frames and puts out one frame when one is full; the empty input that ends the stream
 * puts out the rest, padded with silence. One recording at a time, like the one microphone: configuring an
 * encoder starts afresh.
 */
private class AacVoiceEncoder : ShadowMediaCodec.CodecConfig.Codec {
    private val pending = ByteArray(2 * FRAME_BYTES)
    private var used = 0

    @Synchronized
    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        check(flags and MediaCodec.CONFIGURE_FLAG_ENCODE != 0)
        used = 0
    }

    @Synchronized
    override fun process(input: ByteBuffer, output: ByteBuffer) {
        val end = !input.hasRemaining()
        val count = input.remaining()
        input.get(pending, used, count)
        used += count
        if (used < FRAME_BYTES && !(end && used > 0)) return
        if (used < FRAME_BYTES) pending.fill(0, used, FRAME_BYTES)
        output.put(pending, 0, FRAME_BYTES)
        used = maxOf(used - FRAME_BYTES, 0)
        pending.copyInto(pending, 0, FRAME_BYTES, FRAME_BYTES + used)
    }
}
