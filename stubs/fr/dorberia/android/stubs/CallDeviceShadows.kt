// Stand-ins for what Robolectric leaves out of a video call's devices: a camera capture session that films (it posts a
// frame to each target surface 15 times a second while its repeating request runs), the pictures those frames carry
// (a moving YUV_420_888 pattern on the ImageReader's images, stamped 1/15 s apart), and the input images of a
// MediaCodec (an I420 picture over the codec's input buffer). Installed for every Robolectric run by the shadows= line
// of src/test/resources/robolectric.properties; CallDevices.kt registers the camera and the codecs.
package fr.dorberia.android.stubs

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

private const val FRAME_NANOS = 1_000_000_000L / 15

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class ShadowFilmingSession : ShadowCameraCaptureSessionImpl() {
    private var filming: Thread? = null

    @Implementation(minSdk = 28)
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        stopFilming()
        filming = thread(isDaemon = true, name = "camera stand-in") {
            try {
                while (true) {
                    request.targets.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
                    Thread.sleep(FRAME_NANOS / 1_000_000)
                }
            } catch (_: InterruptedException) {
            } catch (_: IllegalStateException) {
                // A released target surface ends filming.
            }
        }
        return 1
    }

    @Implementation(minSdk = 28)
    override fun close() {
        stopFilming()
        super.close()
    }

    private fun stopFilming() {
        filming?.interrupt()
        filming = null
    }
}

/** The ImageReader's images hold what the camera filmed: frame n is stamped n/15 s and shows a pattern moved n steps. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowFilmedImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var image: Image

    private val frame get() = ReflectionHelpers.getField<Long>(image, "mTimestamp")

    @Implementation
    protected fun getTimestamp(): Long = frame * FRAME_NANOS

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val (width, height) = getWidth() to getHeight()
        val luma = ByteArray(width * height) { (it % width + it / width + 4 * frame).toInt().toByte() }
        val chroma = ByteArray(width * height / 4) { 128.toByte() }
        return arrayOf(FlatPlane(ByteBuffer.wrap(luma), width), FlatPlane(ByteBuffer.wrap(chroma), width / 2), FlatPlane(ByteBuffer.wrap(chroma.clone()), width / 2))
    }
}

/** getInputImage: the codec's input buffer seen as an I420 picture of the configured size. */
@Implements(MediaCodec::class)
class ShadowPictureCodec : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec

    @Implementation
    protected fun getImage(input: Boolean, index: Int): Image? {
        if (!input) return null
        val format = codec.inputFormat
        return PictureImage(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), getBuffers(true)[index])
    }
}

private class PictureImage(private val width: Int, private val height: Int, buffer: ByteBuffer) : Image() {
    private val planes = arrayOf<Plane>(
        FlatPlane(buffer.slice(0, width * height), width),
        FlatPlane(buffer.slice(width * height, width * height / 4), width / 2),
        FlatPlane(buffer.slice(width * height * 5 / 4, width * height / 4), width / 2),
    )

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes.clone()
    override fun close() = Unit
}

private class FlatPlane(private val buffer: ByteBuffer, private val rowStride: Int) : Image.Plane() {
    override fun getRowStride() = rowStride
    override fun getPixelStride() = 1
    override fun getBuffer() = buffer
}
