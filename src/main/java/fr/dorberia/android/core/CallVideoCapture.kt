/*
 * Captures camera frames, rotates and scales them into a 240×320 YUV image, encodes that with an
 * H.264 MediaCodec and hands each finished frame to onPacket as CallVideoFrame wire bytes. start
 * posts open to a private handler thread. open picks a camera, builds the encoder and an
 * ImageReader, then opens the camera, whose callback creates the capture session. Each frame
 * reaching the reader is throttled, passed to encode, and drained through processUnits. Camera,
 * reader, encoder and NAL state live on that handler thread. The started and stopped flags only
 * ever go from false to true, so an instance can start at most once, and close or any failure ends
 * it for good.
 */
package fr.dorberia.android.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * The public methods are synchronized and only post work, so every mutable field below is read and
 * written on the handler thread.
 */
internal class CallVideoCapture(
    context: Context,
    private val onPacket: (ByteArray) -> Unit,
    private val onFailure: () -> Unit,
) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(CameraManager::class.java)!!
    private val thread = HandlerThread("Dorberia video")
    private val started = AtomicBoolean()
    private val stopped = AtomicBoolean()
    /**
     * Lazy because thread.looper only exists after thread.start(); close skips posting when start
     * never ran, so the handler is never built for an unstarted thread.
     */
    private val handler by lazy { Handler(thread.looper) }
    private val output = MediaCodec.BufferInfo()
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var encoder: MediaCodec? = null
    private var rotation = 0
    /**
     * Sensor timestamp in nanoseconds of the last frame sent to the encoder, used for throttling.
     */
    private var lastFrameTime = 0L
    /**
     * The latest SPS and PPS seen, kept across calls so they can be attached to every key frame.
     */
    private var sequence: ByteArray? = null
    private var picture: ByteArray? = null
    /** Set on the handler thread between openCamera and its first callback. */
    private var opening = false

    @Synchronized
    fun start(front: Boolean = true) {
        check(app.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        // A second start, or a start after close, throws IllegalStateException.
        check(!stopped.get() && started.compareAndSet(false, true))
        thread.start()
        handler.post { guarded { open(front) } }
    }

    @Synchronized
    fun requireKeyFrame() {
        // Does nothing before start or after close, and does nothing while encoder is still null.
        if (!started.get() || stopped.get()) return
        handler.post {
            if (stopped.get()) return@post
            runCatching {
                // Any error from setParameters is swallowed, so a lost key-frame request never
                // fails the call.
                encoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun open(front: Boolean) {
        val desiredFacing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        val identifiers = manager.cameraIdList
        // Falls back to the first camera when none faces the wanted way; with no cameras at all,
        // first() throws, and guarded reports the failure.
        val identifier = identifiers.firstOrNull { id ->
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == desiredFacing
        } ?: identifiers.first()
        val characteristics = manager.getCameraCharacteristics(identifier)
        rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888)
            .orEmpty()
            .filter { it.width in 160..1280 && it.height in 120..960 }
        // An empty list, once the 160–1280 by 120–960 filter has run, raises an error that guarded
        // turns into fail.
        val expected = sizes.minByOrNull { sizeDistance(it) }
            ?: error("Camera output unavailable")
        // The encoder is made before the camera opens, so a codec failure stops the call before
        // any device is held.
        encoder = makeEncoder()
        reader = ImageReader.newInstance(expected.width, expected.height, ImageFormat.YUV_420_888, 2).apply {
            setOnImageAvailableListener({ source ->
                if (stopped.get()) return@setOnImageAvailableListener
                try {
                    // acquireLatestImage skips to the newest frame, so with only two buffers a
                    // slow encoder drops frames instead of stalling the camera.
                    val image = source.acquireLatestImage() ?: return@setOnImageAvailableListener
                    image.use { current ->
                        if (current.timestamp - lastFrameTime >= FramePeriodNs) {
                            lastFrameTime = current.timestamp
                            encode(current)
                        }
                    }
                } catch (error: Exception) {
                    fail()
                }
            }, handler)
        }
        manager.openCamera(identifier, object : CameraDevice.StateCallback() {
            override fun onOpened(opened: CameraDevice) {
                // If close ran while the camera was opening, the device is closed at once and
                // never stored.
                if (settled()) return opened.close()
                camera = opened
                guarded { createSession(opened, characteristics) }
            }

            override fun onDisconnected(disconnected: CameraDevice) {
                settled()
                disconnected.close()
                fail()
            }

            override fun onError(failed: CameraDevice, error: Int) {
                settled()
                failed.close()
                fail()
            }
        }, handler)
        // Callbacks are posted to this same thread, so none can run before open returns and this
        // flag is set.
        opening = true
    }

    /** The camera's first callback has come: after close(), the thread kept for it now quits. */
    private fun settled(): Boolean {
        // If close already ran its teardown while the camera was opening, the thread is quit here
        // instead.
        opening = false
        if (stopped.get()) thread.quitSafely()
        return stopped.get()
    }

    @Suppress("DEPRECATION")
    private fun createSession(opened: CameraDevice, characteristics: CameraCharacteristics) {
        val imageReader = checkNotNull(reader)
        val surface = imageReader.surface
        opened.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                // A session that arrives after close is shut at once and never stored.
                if (stopped.get()) return configured.close()
                session = configured
                guarded {
                    val request = opened.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                    request.addTarget(surface)
                    // Picks the narrowest range containing 15, e.g. [7,15], [15,15] and [15,30]
                    // give [15,15]; if none contains 15, the template's default stays.
                    characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                        ?.filter { 15 in it }
                        ?.minByOrNull { it.upper - it.lower }
                        ?.let { request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                    configured.setRepeatingRequest(request.build(), null, handler)
                }
            }

            override fun onConfigureFailed(configured: CameraCaptureSession) {
                configured.close()
                fail()
            }
        }, handler)
    }

    private fun makeEncoder(): MediaCodec {
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        try {
            codec.configure(encoderFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            return codec
        } catch (error: Exception) {
            // Releases the codec when configure or start throws, then rethrows so guarded sees the
            // error.
            runCatching { codec.release() }
            throw error
        }
    }

    private fun encode(image: Image) {
        val codec = checkNotNull(encoder)
        // Drains first without waiting, freeing output buffers before new input is queued.
        drainEncoder(codec, timeoutUs = 0L)
        val index = codec.dequeueInputBuffer(0L)
        // A frame with no free input buffer is dropped.
        if (index < 0) return
        checkNotNull(codec.getInputImage(index)).use { input ->
            copyRotatedYuv(image, input, rotation)
        }
        // 240 × 320 × 3 / 2 = 115200 bytes for 4:2:0; the timestamp goes from nanoseconds to
        // microseconds.
        codec.queueInputBuffer(index, 0, VideoWidth * VideoHeight * 3 / 2, image.timestamp / 1000L, 0)
        drainEncoder(codec, timeoutUs = 2_000L)
    }

    private fun drainEncoder(codec: MediaCodec, timeoutUs: Long) {
        var wait = timeoutUs
        // Reads at most six results per call, and only the first dequeue may block.
        repeat(6) {
            val result = codec.dequeueOutputBuffer(output, wait)
            wait = 0L
            when {
                result == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> readConfiguration(codec.outputFormat)
                result >= 0 -> try {
                    // Empty outputs and those above VideoPacketLimit are skipped, but the buffer
                    // is still released.
                    if (output.size in 1..VideoPacketLimit) {
                        val source = checkNotNull(codec.getOutputBuffer(result))
                        source.position(output.offset)
                        source.limit(output.offset + output.size)
                        processUnits(splitEncodedAvc(ByteArray(output.size).also(source::get)))
                    }
                } finally {
                    // In finally, so the buffer returns to the codec even if processUnits or
                    // onPacket throws.
                    codec.releaseOutputBuffer(result, false)
                }
            }
        }
    }

    private fun readConfiguration(format: MediaFormat) {
        // For AVC, MediaFormat holds SPS and PPS under these keys; a missing key is skipped.
        listOf("csd-0", "csd-1").forEach { key ->
            val bytes = format.getByteBuffer(key)?.let { buffer ->
                ByteArray(buffer.remaining()).also(buffer::get)
            } ?: return@forEach
            val type = bytes.nalType()
            processUnits(if (type in 7..8) listOf(bytes) else splitEncodedAvc(bytes))
        }
    }

    private fun processUnits(units: List<ByteArray>) {
        // NAL types follow H.264: 7 is SPS, 8 is PPS, 5 an IDR slice, 1 a non-IDR slice, 6 SEI, 9
        // an access unit delimiter.
        units.firstOrNull { it.nalType() == 7 }?.let { sequence = it }
        units.firstOrNull { it.nalType() == 8 }?.let { picture = it }
        val framePieces = units.filter { it.nalType() in setOf(1, 5, 6, 9) }
        // Output holding only SPS and PPS updates the stored copies but sends nothing.
        if (framePieces.isEmpty() || framePieces.none { it.nalType() == 1 || it.nalType() == 5 }) return
        val includedParameters = if (framePieces.any { it.nalType() == 5 }) {
            // An IDR frame is dropped whole while either parameter set is still unknown.
            VideoParameters(sequence ?: return, picture ?: return)
        } else null
        // onPacket runs on the handler thread, inside drainEncoder.
        onPacket(CallVideoFrame(includedParameters, framePieces).toWire())
    }

    // The sensor delivers landscape frames, so they are matched against the rotated video size.
    private fun sizeDistance(size: Size): Double {
        val aspect = size.width.toDouble() / size.height
        // The target is 320 wide and 240 tall before rotation: 320×240 scores 0, 352×288 about 136
        // and 640×480 gives 560.
        return abs(aspect - 4.0 / 3.0) * 500.0 + abs(size.width - VideoHeight) + abs(size.height - VideoWidth)
    }

    /**
     * Catches Exception only; Errors propagate.
     */
    private inline fun guarded(block: () -> Unit) {
        if (stopped.get()) return
        try {
            block()
        } catch (error: Exception) {
            fail()
        }
    }

    private fun fail() {
        // fail runs only on the handler thread, so onFailure fires at most once, and never after
        // an outside close.
        if (stopped.get()) return
        close()
        onFailure()
    }

    @Synchronized
    fun close() {
        // stopped is set even when start never ran, so a later start throws.
        if (!stopped.compareAndSet(false, true) || !started.get()) return
        // Teardown is queued behind pending work; queued tasks check stopped and skip.
        handler.post {
            // Each release is wrapped on its own so one failure cannot skip the rest.
            runCatching { session?.close() }
            runCatching { camera?.close() }
            runCatching { reader?.close() }
            runCatching { encoder?.release() }
            session = null; camera = null; reader = null; encoder = null
            // A camera still opening keeps the thread until its callback closes the device.
            if (!opening) thread.quitSafely()
        }
    }

    companion object {
        private const val FramePeriodNs = 60_000_000L
        private const val VideoHeight = 320
        private const val VideoWidth = 240

        /**
         * True only if an encoder for encoderFormat and a decoder for 240×320 AVC both exist; any
         * exception gives false.
         */
        fun supported(): Boolean = runCatching {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            list.findEncoderForFormat(encoderFormat()) != null &&
                list.findDecoderForFormat(
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, VideoWidth, VideoHeight)
                ) != null
        }.getOrDefault(false)

        private fun encoderFormat(): MediaFormat =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, VideoWidth, VideoHeight).apply {
                // Flexible YUV is what lets encode ask getInputImage for an Image to write into.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                setInteger(MediaFormat.KEY_BIT_RATE, 140_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 15)
                // Requests a key frame every second, on top of those asked for through
                // requireKeyFrame.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
    }
}

/**
 * Nearest-neighbour scale and rotate per plane, using absolute indices so neither buffer's
 * position moves.
 */
internal fun copyRotatedYuv(source: Image, target: Image, rotation: Int) {
    val crop = source.cropRect
    for (p in 0..2) {
        val from = source.planes[p]
        val to = target.planes[p]
        // Plane 0 is luma at full size; planes 1 and 2 are chroma at half width and height.
        val shift = if (p == 0) 1 else 2
        val left = crop.left / shift
        val top = crop.top / shift
        val width = crop.width() / shift
        val height = crop.height() / shift
        val targetWidth = target.width / shift
        val targetHeight = target.height / shift
        val input = from.buffer
        val output = to.buffer
        val origin = input.position()
        val destinationOrigin = output.position()
        for (y in 0 until targetHeight) {
            val destinationRow = destinationOrigin + y * to.rowStride
            for (x in 0 until targetWidth) {
                val sourceX: Int
                val sourceY: Int
                when (rotation) {
                    // The 90 case turns the image clockwise: for a 320×240 source and a 240×320
                    // target, target (0,0) reads source (0,239), its bottom-left.
                    90 -> {
                        sourceX = y * width / targetHeight
                        sourceY = height - 1 - x * height / targetWidth
                    }
                    180 -> {
                        sourceX = width - 1 - x * width / targetWidth
                        sourceY = height - 1 - y * height / targetHeight
                    }
                    270 -> {
                        sourceX = width - 1 - y * width / targetHeight
                        sourceY = x * height / targetWidth
                    }
                    else -> {
                        // Any rotation other than 90, 180 or 270 only scales.
                        sourceX = x * width / targetWidth
                        sourceY = y * height / targetHeight
                    }
                }
                // Row and pixel strides come from each plane, so padded or interleaved layouts are
                // read correctly.
                val value = input[origin + (top + sourceY) * from.rowStride + (left + sourceX) * from.pixelStride]
                output.put(destinationRow + x * to.pixelStride, value)
            }
        }
    }
}
