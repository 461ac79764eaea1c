/*
 * Records the microphone as 16-bit mono PCM at 44,100 Hz, encodes it to AAC-LC with MediaCodec and
 * hands each encoded frame, behind a seven-byte ADTS header, to a callback. open takes audio
 * focus, switches to communication mode, routes to a Bluetooth headset when present and starts
 * recording, undoing its steps on failure. encode runs until requestStop or a sample limit and
 * flushes to end of stream; close then gives everything back. interrupted fires on focus loss or
 * when recording is silenced.
 */
package fr.dorberia.android.core

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaCodecInfo
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.delay

const val VoiceSampleRate = 44_100

const val VoiceFrameSamples = 1_024

const val VoiceLimitSeconds = 120 * 60

/**
 * Converts samples to microseconds, truncating; 1,024 samples give 1,024,000,000 / 44,100 = 23,219
 * µs.
 */
private fun timeUs(samples: Long) = samples * 1_000_000L / VoiceSampleRate

/**
 * Waits up to two seconds for a free input buffer, polling 5 ms at a time and draining output in
 * between so a full output queue cannot block input; then fails with IllegalStateException.
 */
private fun encoderInput(
    codec: MediaCodec,
    info: MediaCodec.BufferInfo,
    packet: (ByteArray) -> Unit,
): Int {
    val deadline = SystemClock.elapsedRealtime() + 2_000L
    while (SystemClock.elapsedRealtime() < deadline) {
        val index = codec.dequeueInputBuffer(5_000L)
        if (index >= 0) return index
        codec.drain(info, packet)
    }
    error("AAC encoder stopped accepting audio")
}

/**
 * Forwards every output buffer ready now, returning false once none is ready and true after the
 * end-of-stream buffer is released.
 */
private fun MediaCodec.drain(
    info: MediaCodec.BufferInfo,
    packet: (ByteArray) -> Unit,
): Boolean {
    while (true) {
        val index =
            when (val value = dequeueOutputBuffer(info, 0L)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    outputFormat.run {
                        // A format change away from 44,100 Hz mono fails the check and aborts
                        // encoding.
                        check(getInteger(MediaFormat.KEY_SAMPLE_RATE) == VoiceSampleRate)
                        check(getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
                    }
                    continue
                }
                in 0..Int.MAX_VALUE -> value
                else -> return false
            }
        try {
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val buffer = checkNotNull(getOutputBuffer(index)) { "Required value was null." }
                buffer.position(info.offset)
                val frame = aacAdtsHeader(info.size)
                try {
                    // Payload lands after the seven header bytes; frame is zeroed once packet
                    // returns, so a callback that keeps the bytes must copy them.
                    buffer.get(frame, 7, info.size)
                    packet(frame)
                } finally {
                    frame.fill(0)
                }
            }
        } finally {
            // Released even if packet throws, so the codec keeps its output buffers.
            releaseOutputBuffer(index, false)
        }
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
    }
}

private fun aacAdtsHeader(payload: Int): ByteArray {
    val length = payload + 7
    // Length counts the seven header bytes plus payload: a 200-byte payload gives 207, and totals
    // from 8 to 8191 are accepted.
    check(length in 8 until 8192)
    return ByteArray(length).also {
        it[0] = 0xFF.toByte()
        it[1] = 0xF1.toByte()
        it[2] = 0x50.toByte()
        it[3] = (0x40 or (length shr 11)).toByte()
        it[4] = (length shr 3).toByte()
        it[5] = (((length and 7) shl 5) or 0x1F).toByte()
        it[6] = 0xFC.toByte()
    }
}

/**
 * Owns every resource open acquired; close must follow encode to release them and restore audio
 * mode, route and focus.
 */
internal class VoiceCapture private constructor(
    private val audio: AudioManager,
    private val microphone: AudioRecord,
    private val encoder: MediaCodec,
    private val focus: AudioFocusRequest,
    private val previousMode: Int,
    private val communicationDevice: AudioDeviceInfo?,
    private val recordingCallback: AudioManager.AudioRecordingCallback?,
    private val noiseSuppressor: NoiseSuppressor?,
    private val startedSco: Boolean,
) {
    /**
     * Volatile so a stop requested on another thread reaches the encode loop, which still flushes
     * the encoder afterwards.
     */
    @Volatile
    private var stopped = false

    fun requestStop() {
        stopped = true
    }

    companion object {
        /**
         * Acquires resources in a fixed order, tracking each in a local so the catch block
         * releases exactly what was obtained before rethrowing.
         */
        suspend fun open(context: Context, interrupted: () -> Unit): VoiceCapture {
            check(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            val audio = context.getSystemService(AudioManager::class.java)!!
            // Any negative focus change, a loss of focus, calls interrupted on the main thread.
            val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener({ change -> if (change < 0) interrupted() }, Handler(Looper.getMainLooper()))
                .build()
            check(audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            // Saved before switching modes so close or the catch block can restore it.
            val previousMode = audio.mode
            var startedSco = false; var communicationDevice: AudioDeviceInfo? = null
            var microphone: AudioRecord? = null; var encoder: MediaCodec? = null
            var recordingCallback: AudioManager.AudioRecordingCallback? = null
            var noiseSuppressor: NoiseSuppressor? = null
            return try {
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Prefer a BLE headset, then a classic SCO headset
                    communicationDevice = audio.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
                        ?: audio.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    // A route the system refuses is forgotten so neither close nor the catch block
                    // clears it.
                    if (communicationDevice != null && !audio.setCommunicationDevice(communicationDevice))
                        communicationDevice = null
                } else {
                    @Suppress("DEPRECATION")
                    if (audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }) {
                        // Recorded so only a capture that started SCO stops it.
                        audio.startBluetoothSco(); startedSco = true
                        // Give the SCO link time to come up
                        delay(500)
                    }
                }
                // Buffer is twice the platform minimum but at least 8192 bytes: 3,528 gives 8,192,
                // 5,000 gives 10,000.
                val pcm = AudioRecord.getMinBufferSize(VoiceSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT).also { check(it > 0) }
                microphone = AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(VoiceSampleRate).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                    .setBufferSizeInBytes(maxOf(pcm * 2, 8192)).build()
                check(microphone!!.state == AudioRecord.STATE_INITIALIZED)
                if (NoiseSuppressor.isAvailable()) {
                    // Noise suppression is optional; creation or enabling errors are swallowed.
                    noiseSuppressor = runCatching { NoiseSuppressor.create(microphone.audioSessionId) }.getOrNull()
                    runCatching { noiseSuppressor?.setEnabled(true) }
                }
                val scoInput = audio.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && it.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
                }
                // Uses the headset microphone when a Bluetooth input is listed.
                if (scoInput != null) microphone.setPreferredDevice(scoInput)
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                encoder.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, VoiceSampleRate, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
                    // Sized for the 2048-byte PCM chunks encode writes, which it checks against
                    // each input buffer's capacity.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                encoder.start()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val mic: AudioRecord = microphone
                    recordingCallback = object : AudioManager.AudioRecordingCallback() {
                        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                            if (mic.activeRecordingConfiguration?.isClientSilenced == true) interrupted()
                        }
                    }
                    microphone.registerAudioRecordingCallback(context.mainExecutor, recordingCallback)
                }
                microphone.startRecording()
                check(microphone.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                VoiceCapture(audio, microphone, encoder, focus, previousMode, communicationDevice,
                    recordingCallback, noiseSuppressor, startedSco)
            } catch (failure: Throwable) {
                // Undoes the steps in reverse, restoring the mode only if it is still
                // communication mode.
                runCatching { noiseSuppressor?.release() }; microphone?.release(); encoder?.release()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && communicationDevice != null)
                    audio.clearCommunicationDevice()
                if (startedSco) audio.stopBluetoothSco()
                if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) audio.mode = previousMode
                audio.abandonAudioFocusRequest(focus); throw failure
            }
        }
    }

    /**
     * Feeds up to maximumSamples samples to the encoder, polling the microphone without blocking,
     * then queues end of stream and drains until it arrives.
     */
    suspend fun encode(maximumSamples: Long, packet: (ByteArray) -> Unit) {
        val pcm = ByteArray(2048); val info = MediaCodec.BufferInfo()
        try {
            var written = 0L
            while (!stopped && written < maximumSamples) {
                encoder.drain(info, packet)
                // 16-bit mono: two bytes per sample
                val limit = minOf(pcm.size.toLong(), (maximumSamples - written) shl 1).toInt()
                val read = microphone.read(pcm, 0, limit, AudioRecord.READ_NON_BLOCKING)
                // Negative counts are errors and an odd count would split a sample, so both abort.
                check(read >= 0 && read % 2 == 0)
                // No audio yet; the short delay yields and lets cancellation stop the loop.
                if (read == 0) { delay(6); continue }
                val input = encoderInput(encoder, info, packet)
                val buffer = checkNotNull(encoder.getInputBuffer(input))
                check(buffer.capacity() >= read)
                buffer.clear(); buffer.put(pcm, 0, read)
                // Timestamps come from samples already queued: after 44,100 samples the next chunk
                // is stamped 1,000,000 µs.
                encoder.queueInputBuffer(input, 0, read, timeUs(written), 0)
                written += read / 2
            }
            val end = encoderInput(encoder, info, packet)
            encoder.queueInputBuffer(end, 0, 0, timeUs(written), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // Flushing is bounded to two seconds; past that the check throws.
            val deadline = SystemClock.elapsedRealtime() + 2_000
            while (true) {
                if (encoder.drain(info, packet)) break
                check(SystemClock.elapsedRealtime() < deadline); delay(5)
            }
        } finally { pcm.fill(0) }
    }

    /**
     * Releases roughly in reverse of open: callback, recorder and suppressor, encoder, focus,
     * route, SCO, then the mode if still communication.
     */
    fun close() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) recordingCallback?.let {
            runCatching { microphone.unregisterAudioRecordingCallback(it) } }
        runCatching { microphone.stop() }; runCatching { noiseSuppressor?.release() }; microphone.release()
        runCatching { encoder.stop() }; encoder.release(); audio.abandonAudioFocusRequest(focus)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && communicationDevice != null) audio.clearCommunicationDevice()
        if (startedSco) audio.stopBluetoothSco()
        if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) audio.mode = previousMode
    }
}
