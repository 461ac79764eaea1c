/*
 * Runs one voice call's audio: it records the microphone and sends encoded frames over the
 * authenticated link, and it decodes frames from the link and plays them. run() takes audio focus,
 * switches the device to communication mode, builds the recorder, player and optional effects, and
 * then blocks in pumps() until the call ends. It restores the earlier audio state when it exits.
 * close() can be called from any thread, including the focus listener, and only its first call
 * acts. It closes the link and stops capture and playback, so the pump loops leave and run()
 * tidies up.
 */
package fr.dorberia.android.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

internal class CallAudio(
    private val context: Context,
    private val link: AuthenticatedCallLink,
) {
    private val manager = context.getSystemService(AudioManager::class.java)!!

    /**
     * Read by the capture and send coroutines on every frame, so a change takes effect without a
     * restart.
     */
    private val muted = AtomicBoolean()
    /**
     * Set once by the first close(); every loop condition and the start check in run() reads it.
     */
    private val closed = AtomicBoolean()

    /**
     * Volatile because close() can read it from a focus-listener thread while run() assigns it.
     */
    @Volatile
    private var capture: AudioRecord? = null

    @Volatile
    private var player: AudioTrack? = null

    companion object {
        /**
         * Device types that setSpeaker(false) prefers over the built-in earpiece.
         */
        private val HEADSET_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
        )
    }

    @SuppressLint("MissingPermission")
    suspend fun run(onActive: suspend () -> Unit) {
        // This check sits before the try, so a missing permission throws before any audio state
        // changes and there is nothing to restore.
        check(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE) }
            .build()

        val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener {
                // Any focus loss ends the call.
                if (it < 0) close()
            }
            .build()

        // Saved before any change so that the finally block can put them back.
        val previousMode = manager.mode
        val previousSpeaker = manager.isSpeakerphoneOn
        var aec: AcousticEchoCanceler? = null
        var ns: NoiseSuppressor? = null
        try {
            // A denied request throws inside the try, so the finally block still closes the link
            // and abandons the request.
            check(manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            setSpeaker(false)

            // getMinBufferSize returns a negative error code for an unsupported configuration,
            // which the next check rejects.
            val inputSize = AudioRecord.getMinBufferSize(CallOpus.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val outputSize = AudioTrack.getMinBufferSize(CallOpus.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            check(inputSize > 0 && outputSize > 0)

            val recorder = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(format(AudioFormat.CHANNEL_IN_MONO))
                .setBufferSizeInBytes(maxOf(inputSize, 7680))
                .build()
            // Stored before the state check so that the finally block releases it even if that
            // check throws.
            capture = recorder

            val track = AudioTrack.Builder()
                .setAudioAttributes(audioAttributes)
                .setAudioFormat(format(AudioFormat.CHANNEL_OUT_MONO))
                .setBufferSizeInBytes(maxOf(outputSize, 7680))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            player = track
            check(recorder.state == AudioRecord.STATE_INITIALIZED && track.state == AudioTrack.STATE_INITIALIZED)

            // The effects are optional: if creating one fails or returns null, the call goes on
            // without it.
            if (AcousticEchoCanceler.isAvailable()) {
                aec = runCatching { AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = runCatching { NoiseSuppressor.create(recorder.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
            }

            // use() closes the decoder and then the encoder when pumps() returns or throws.
            CallOpus(true).use { encoder ->
                CallOpus(false).use { decoder ->
                    check(!closed.get())
                    recorder.startRecording()
                    check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                    track.play()
                    // Called once both directions are running; pumps() does not start until it
                    // returns.
                    onActive()
                    pumps(recorder, track, encoder, decoder)
                }
            }
        } finally {
            // Pauses the player and stops capture before they are released; this has no effect if
            // close() already ran.
            close()
            runCatching { aec?.release() }
            runCatching { ns?.release() }
            runCatching { capture?.release() }
            runCatching { player?.release() }
            capture = null
            player = null
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice()
                else @Suppress("DEPRECATION") manager.setSpeakerphoneOn(previousSpeaker)
                manager.mode = previousMode
            }
            manager.abandonAudioFocusRequest(focus)
        }
    }

    fun mute(value: Boolean) {
        muted.set(value)
    }

    fun setSpeaker(value: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The Elvis fallback binds only to the false branch: a headset wins, then the
            // earpiece. For true, a missing speaker yields null and the device is cleared.
            val devices = manager.availableCommunicationDevices
            val device = if (value) devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            else devices.firstOrNull { it.type in HEADSET_TYPES }
                ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            // If the chosen device is refused, check throws IllegalStateException to the caller.
            if (device == null) manager.clearCommunicationDevice() else check(manager.setCommunicationDevice(device))
        } else @Suppress("DEPRECATION") manager.setSpeakerphoneOn(value)
    }

    fun close() {
        // compareAndSet makes close() act only once, whatever thread calls it and however often.
        if (closed.compareAndSet(false, true)) {
            link.close()
            runCatching { capture?.stop() }
            runCatching { player?.pause() }
        }
    }

    // Frames on the link start with a type byte: 1 carries Opus audio, 0 is a keepalive.
    private suspend fun pumps(
        recorder: AudioRecord,
        track: AudioTrack,
        encoder: CallOpus,
        decoder: CallOpus,
    ): Job = coroutineScope {
        // With DROP_OLDEST, trySend never suspends: when the queue is full, the oldest frame is
        // dropped to keep latency low.
        val incoming = Channel<ByteArray>(6, BufferOverflow.DROP_OLDEST)
        val outgoing = Channel<ByteArray>(4, BufferOverflow.DROP_OLDEST)
        launch(Dispatchers.IO) {
            // 1920 bytes is 960 mono 16-bit samples, or 20 ms at 48 kHz. The inner loop fills it
            // completely before encoding.
            val pcm = ByteArray(CallOpus.FRAME_BYTES)
            try {
                while (isActive && !closed.get()) {
                    var offset = 0
                    while (offset < pcm.size) {
                        val read = recorder.read(pcm, offset, pcm.size - offset, AudioRecord.READ_BLOCKING)
                        if (read <= 0) throw IOException("Call microphone stopped")
                        offset += read
                    }
                    // While muted, the microphone is still read so that the recorder keeps
                    // draining, but nothing is encoded.
                    if (!muted.get()) encoder.process(pcm) { outgoing.trySend(byteArrayOf(1) + it) }
                }
            } finally {
                // Zeroes the captured audio once the loop exits or throws.
                pcm.fill(0)
            }
        }
        launch(Dispatchers.IO) {
            while (isActive && !closed.get()) {
                val frame = link.read()
                // Accepts a type-1 frame with 1 to 512 payload bytes; keepalives and other types
                // are dropped. The copy strips the type byte.
                if (frame.size in 2..513 && frame[0] == 1.toByte()) {
                    incoming.trySend(frame.copyOfRange(1, frame.size))
                }
            }
        }
        launch(Dispatchers.IO) {
            // A short blocking write throws. Inside coroutineScope that cancels the other pumps
            // and ends run().
            for (packet in incoming) decoder.process(packet) { pcm ->
                try { if (track.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING) != pcm.size) throw IOException("Call playback stopped") }
                finally { pcm.fill(0) }
            }
        }
        launch(Dispatchers.IO) {
            // Mute is checked again when sending, so audio queued before mute() is dropped while
            // keepalives always pass.
            for (frame in outgoing) if (frame[0] == 0.toByte() || !muted.get()) link.write(frame)
        }
        // This is the only coroutine without Dispatchers.IO. It queues a one-byte keepalive every
        // four seconds.
        launch {
            while (isActive && !closed.get()) {
                delay(4000L)
                outgoing.trySend(byteArrayOf(0))
            }
        }
    }

    /**
     * Both directions share this format: 16-bit PCM at 48 kHz, with the channel mask the caller
     * passes.
     */
    private fun format(channels: Int): AudioFormat = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(CallOpus.SAMPLE_RATE)
        .setChannelMask(channels)
        .build()
}
