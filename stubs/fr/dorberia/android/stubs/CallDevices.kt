// Stand-ins for the devices a call uses, which Robolectric lacks: the Opus and AVC codecs (its MediaCodecList is
// empty and its default codec has 512-byte buffers), a speaker that keeps count of what it played, and one front
// camera (camera2 has none), with the microphone and camera features. The microphone is the voice messages' one
// (VoiceStandIns.kt). Installed for every Robolectric run by the TestEnvironmentLifecyclePlugin listed in
// src/test/resources/META-INF/services; CallDeviceShadows.kt gives the camera its frames and the video encoder its
// input images.
package fr.dorberia.android.stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowPackageManager

/** Registers the call devices before each test's application; Robolectric's resetters clear them after it. */
class InstallCallDevices : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 1)
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_SIDE, MAX_SIDE)
        for (encoder in listOf(true, false)) {
            ShadowMediaCodecList.addCodec(info("opus", encoder, CodecCapabilitiesBuilder.newBuilder().setMediaFormat(opus)))
            ShadowMediaCodecList.addCodec(info("avc", encoder, CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileBaseline; level = CodecProfileLevel.AVCLevel31 }))))
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, CodecConfig(1_920, 512, OpusStandIn.encoder))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, CodecConfig(512, 3_840, OpusStandIn.decoder))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(MAX_PICTURE, 65_536, AvcStandIn.Encoder()))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(120_000, MAX_PICTURE, AvcStandIn.Decoder()))

        CallSpeaker.played.clear()
        ShadowAudioTrack.addAudioDataListener(CallSpeaker)

        val features = Shadow.extract<ShadowPackageManager>(Shadow.newInstanceOf(ApplicationPackageManager::class.java))
        features.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        features.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        features.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(front).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(CAMERA_WIDTH, CAMERA_HEIGHT)).build())
        }
        Shadow.extract<ShadowCameraManager>(Shadow.newInstanceOf(CameraManager::class.java)).addCamera("1", front)
    }

    private fun info(name: String, encoder: Boolean, capabilities: CodecCapabilitiesBuilder) = MediaCodecInfoBuilder.newBuilder()
        .setName("dorberia.$name.${if (encoder) "encoder" else "decoder"}").setIsEncoder(encoder)
        .setCapabilities(capabilities.setIsEncoder(encoder).build()).build()
}

/** The speaker: how many samples each AudioTrack played. */
object CallSpeaker : ShadowAudioTrack.OnAudioDataWrittenListener {
    val played = ConcurrentHashMap<AudioTrack, AtomicLong>()

    override fun onAudioDataWritten(track: AudioTrack, audio: ByteArray, format: AudioFormat) {
        played.getOrPut(track) { AtomicLong() }.addAndGet(audio.size / 2L)
    }
}

/** The Opus stand-in: 8-bit samples at a quarter of the rate, so a 20 ms frame of 1920 bytes becomes 240. */
private object OpusStandIn {
    val encoder = CodecConfig.Codec { pcm, packet ->
        while (pcm.remaining() >= 8) {
            packet.put((pcm.short.toInt() shr 8).toByte())
            pcm.position(pcm.position() + 6)
        }
    }
    val decoder = CodecConfig.Codec { packet, pcm ->
        while (packet.hasRemaining()) {
            val sample = (packet.get().toInt() shl 8).toShort()
            repeat(4) { pcm.putShort(sample) }
        }
    }
}

/**
 * The AVC stand-in. A picture (I420) is coded as a baseline sequence and picture parameter set and one key slice that
 * holds the luma of every 8th pixel of every 8th row, never 0, so no start code can appear inside it; the decoder
 * spreads that thumbnail back over a whole picture. Every camera of the process films at the one configured size.
 */
private object AvcStandIn {
    class Encoder : CodecConfig.Codec {
        @Volatile private var size = 0 to 0

        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            size = format.getInteger(MediaFormat.KEY_WIDTH) to format.getInteger(MediaFormat.KEY_HEIGHT)
        }

        override fun process(picture: ByteBuffer, output: ByteBuffer) {
            val (width, height) = size
            val origin = picture.position()
            output.put(START).put(sequence(width, height)).put(START).put(PICTURE).put(START)
                .put(0x65).put((width / 8).toByte()).put((height / 8).toByte())
            for (y in 0 until height step 8) for (x in 0 until width step 8) output.put(maxOf(1, picture[origin + y * width + x].toInt() and 0xFF).toByte())
        }

        /** A baseline SPS: id 0, frame numbers of 4 bits, picture order type 2, one reference, progressive, no cropping. */
        private fun sequence(width: Int, height: Int): ByteArray {
            val bits = StringBuilder("01100111" + "01000010" + "11000000" + "00011111")
            fun unsigned(value: Int) = Integer.toBinaryString(value + 1).let { bits.append("0".repeat(it.length - 1)).append(it) }
            listOf(0, 0, 2, 1).forEach(::unsigned)
            bits.append('0')
            unsigned(width / 16 - 1)
            unsigned(height / 16 - 1)
            bits.append("11001")
            while (bits.length % 8 != 0) bits.append('0')
            return bits.chunked(8).map { it.toInt(2).toByte() }.toByteArray()
        }
    }

    class Decoder : CodecConfig.Codec {
        override fun process(units: ByteBuffer, picture: ByteBuffer) {
            val slice = ByteArray(units.remaining()).also(units::get).let { it.copyOfRange(it.lastIndexOf(0) + 2, it.size) }
            check(slice.size > 3 && (slice[0].toInt() and 0x1F) in setOf(1, 5))
            val columns = slice[1].toInt()
            val rows = slice[2].toInt()
            check(slice.size == 3 + columns * rows)
            for (y in 0 until rows * 8) for (x in 0 until columns * 8) picture.put(slice[3 + y / 8 * columns + x / 8])
            repeat(columns * rows * 32) { picture.put(128.toByte()) }
        }
    }

    val START = byteArrayOf(0, 0, 0, 1)
    val PICTURE = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
}

/** The camera's YUV_420_888 output size; the app rotates it into 240 × 320 portrait. */
internal const val CAMERA_WIDTH = 320
internal const val CAMERA_HEIGHT = 240
private const val MAX_SIDE = 640
private const val MAX_PICTURE = MAX_SIDE * MAX_SIDE * 3 / 2
