/*
 * Loads attachment images and video thumbnails from an AttachmentVault and shows them either as a
 * clickable inline preview or in a full-screen viewer with pinch zoom and pan. Both composables
 * decode on Dispatchers.IO inside produceState, so decoding restarts whenever ref.id or resources
 * change, and a result is dropped if the composable leaves composition. imageDrawable opens the
 * attachment stream once to read bounds, sizes the decode with sampleSize, and then decodes a GIF
 * through ImageDecoder or LegacyGif, or any image through BitmapFactory. AttachmentImage hosts the
 * result in an ImageView and starts or stops animated drawables according to the lifecycle.
 */
package fr.dorberia.android.ui

import android.app.ActivityManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.Build
import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isUnspecified
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import fr.dorberia.android.R
import fr.dorberia.android.core.AttachmentRef
import fr.dorberia.android.core.AttachmentVault
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AttachmentPreview(ref: AttachmentRef, vault: AttachmentVault, open: () -> Unit) {
    val resources = LocalResources.current
    val label = stringResource(if (ref.mimeType.startsWith("video/")) R.string.play_media else R.string.view_image)
    // The initial value is null, so nothing is drawn until decoding finishes.
    val image = produceState<Drawable?>(null, ref.id, resources) {
        value = withContext(Dispatchers.IO) {
            try {
                when {
                    // A zero or negative size skips decoding and gives null, as any type other
                    // than image or video does.
                    ref.mimeType.startsWith("image/") && ref.size > 0 ->
                        imageDrawable(ref, vault, resources, 900_000, 920)
                    ref.mimeType.startsWith("video/") && ref.size > 0 -> videoThumbnail(ref, vault)?.let {
                        BitmapDrawable(resources, it)
                    }
                    else -> null
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops when it is cancelled, instead of
                // being treated like a decode failure.
                throw error
            } catch (_: Exception) {
                // Any other exception, including a failed require in sampleSize or imageDrawable,
                // hides the preview.
                null
            }
        }
    }.value ?: return
    // Reached only with a drawable, because a null result returns early and leaves nothing in the
    // layout.
    AttachmentImage(
        image,
        Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 208.dp),
        open,
        label,
    )
}

@Composable
fun AttachmentImageViewer(ref: AttachmentRef, vault: AttachmentVault, save: () -> Unit, close: () -> Unit) {
    val resources = LocalResources.current
    val context = LocalContext.current
    // Pixel budget for the full-size decode, smaller on low-memory devices.
    val budget = remember(context) {
        val memoryClass = context.getSystemService(ActivityManager::class.java)?.memoryClass ?: 128
        // If the ActivityManager is unavailable, the fallback of 128 selects the larger
        // 12,000,000-pixel budget.
        if (memoryClass < 128) 4_000_000 else 12_000_000
    }
    val result = produceState<Result<Drawable>?>(null, ref.id, resources) {
        value = withContext(Dispatchers.IO) {
            try {
                // A null decode becomes an IllegalArgumentException, so every problem arrives as a
                // failed Result and shows the error text.
                Result.success(requireNotNull(imageDrawable(ref, vault, resources, budget, 8192)))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Result.failure(error)
            }
        }
    }
    AttachmentViewerFrame(ref.name, save, close) {
        BoxWithConstraints(
            Modifier.fillMaxSize().clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            val drawable = result.value?.getOrNull()
            when {
                // A null result means decoding has not finished yet.
                result.value == null -> CircularProgressIndicator()
                drawable == null -> Text(stringResource(R.string.image_view_error), color = ivory)
                else -> {
                    // The zoom and offset are keyed to ref.id, so opening another attachment
                    // starts again at scale 1 with no offset.
                    val scale = remember(ref.id) { mutableFloatStateOf(1f) }
                    val offset = remember(ref.id) { mutableStateOf(Offset.Zero) }
                    // Zooms around the gesture centroid and keeps the scaled image within the box.
                    val transforms = rememberTransformableState { centroid, zoom, pan, _ ->
                        val previous = scale.floatValue
                        // Zoom is kept between 1x and 4x.
                        scale.floatValue = (previous * zoom).coerceIn(1f, 4f)
                        // At scale s the layer overhangs each side by size × (s − 1) / 2. For
                        // example, a box 1000 wide at 2x gives ±500, and at 1x the limit is 0,
                        // which locks panning.
                        val horizontalLimit = constraints.maxWidth * (scale.floatValue - 1f) / 2f
                        val verticalLimit = constraints.maxHeight * (scale.floatValue - 1f) / 2f
                        val origin = Offset(constraints.maxWidth / 2f, constraints.maxHeight / 2f)
                        // The centroid is measured from the box centre, because graphicsLayer
                        // scales around the centre by default. An unspecified centroid zooms
                        // around the centre.
                        val focal = if (centroid.isUnspecified) Offset.Zero else centroid - origin
                        // This keeps the point under the fingers in place. For example, with focal
                        // (100, 0), offset zero and a zoom from 1 to 2, next.x = 100 × (1 − 2) =
                        // −100, so the point that scaling moved to 200 comes back to 100.
                        val next = offset.value + pan + (focal - offset.value) * (1f - scale.floatValue / previous)
                        offset.value = Offset(
                            next.x.coerceIn(-horizontalLimit, horizontalLimit),
                            next.y.coerceIn(-verticalLimit, verticalLimit),
                        )
                    }
                    Box(
                        Modifier.fillMaxSize().transformable(state = transforms),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AttachmentImage(
                            drawable,
                            Modifier.fillMaxSize().graphicsLayer {
                                scaleX = scale.floatValue
                                scaleY = scale.floatValue
                                translationX = offset.value.x
                                translationY = offset.value.y
                            }.semantics { contentDescription = ref.name; role = Role.Image },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AttachmentImage(
    drawable: Drawable,
    modifier: Modifier,
    open: (() -> Unit)? = null,
    label: String? = null,
) {
    // Animation runs only while the lifecycle is at least RESUMED and threadMotionAllowed()
    // returns true. A change in either value triggers the update block again.
    val active = LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
        .isAtLeast(Lifecycle.State.RESUMED) && threadMotionAllowed()
    val withClick = if (open == null) modifier else modifier.clickable(onClickLabel = label, onClick = open)
    AndroidView(
        modifier = withClick,
        factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
        update = { image ->
            if (image.drawable !== drawable) {
                (image.drawable as? Animatable)?.stop()
                // The identity check stops recomposition from resetting the drawable. The old
                // drawable's animation is stopped before the new one replaces it.
                image.setImageDrawable(drawable)
            }
            (drawable as? Animatable)?.let { if (active) it.start() else it.stop() }
        },
        onRelease = { image ->
            (image.drawable as? Animatable)?.stop()
            image.setImageDrawable(null)
        },
    )
}

/**
 * Returns null when BitmapFactory cannot decode the image. It throws when the bounds are unusable
 * or a GIF stream ends early. Each pass opens a new AttachmentStream because the previous stream
 * has already been read.
 */
private fun imageDrawable(
    ref: AttachmentRef,
    vault: AttachmentVault,
    resources: Resources,
    maxPixels: Int,
    maxEdge: Int,
): Drawable? {
    val isGif = ref.mimeType == "image/gif"
    // Only GIFs of 1 byte to 12 MiB take the animated paths, because the first of those paths
    // reads the whole file into memory.
    val smallGif = isGif && ref.size in 1..imageByteLimit
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, only outWidth and outHeight are filled in. When the header
    // cannot be read they are not positive, and sampleSize then throws.
    AttachmentStream(ref, vault).use { BitmapFactory.decodeStream(it, null, bounds) }
    val sample = sampleSize(bounds.outWidth, bounds.outHeight, maxPixels, maxEdge)
    // On API 28 and above, ImageDecoder decodes the GIF from the buffered bytes using the same
    // sample size.
    if (smallGif && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val bytes = ByteArray(ref.size.toInt())
        AttachmentStream(ref, vault).use { input ->
            var offset = 0
            while (offset < bytes.size) {
                val read = input.read(bytes, offset, bytes.size - offset)
                // If the stream returns 0 or -1 before ref.size bytes arrive, this throws instead
                // of looping forever.
                require(read > 0)
                offset += read
            }
        }
        val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
        return ImageDecoder.decodeDrawable(source) { decoder, _, _ ->
            decoder.setTargetSampleSize(sample)
        }
    }
    // LegacyGif is tried only when the GIF needs no downsampling and fits the pixel budget. If it
    // returns null, the static decode below runs.
    if (smallGif && bounds.outWidth.toLong() * bounds.outHeight <= maxPixels && sample == 1) {
        AttachmentStream(ref, vault).use { LegacyGif.decode(it) }?.let { return it }
    }
    // The same options object is reused for a full decode at the chosen sample size.
    bounds.inSampleSize = sample
    bounds.inJustDecodeBounds = false
    val image = AttachmentStream(ref, vault).use {
        BitmapFactory.decodeStream(it, null, bounds)
    }
    return image?.let { BitmapDrawable(resources, it) }
}

/**
 * Doubles the sample until both the longest edge and the pixel count fit. For example, 4000×3000
 * with 920 and 900,000 passes 1, 2 and 4 on edge length (1000 > 920) and stops at 8 (500×375).
 * Sides that are not positive or an edge over 20,000 are rejected.
 */
private fun sampleSize(width: Int, height: Int, maxPixels: Int, maxEdge: Int): Int {
    val longest = maxOf(width, height)
    require(width > 0 && height > 0 && longest <= 20_000)
    var sample = 1
    while (longest / sample > maxEdge || width.toLong() / sample * (height / sample) > maxPixels) {
        sample = sample shl 1
    }
    return sample
}

/**
 * Returns null below API 27. Otherwise it returns the sync frame closest to time 0, scaled to fit
 * within displayPixels on each side. The retriever is released in finally, and use closes the
 * source.
 */
private fun videoThumbnail(ref: AttachmentRef, vault: AttachmentVault): Bitmap? =
    AttachmentMediaSource(ref, vault).use { source ->
        val metadataReader = MediaMetadataRetriever()
        try {
            metadataReader.setDataSource(source)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) null
            else metadataReader.getScaledFrameAtTime(
                0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                displayPixels,
                displayPixels,
            )
        } finally {
            metadataReader.release()
        }
    }

/**
 * This is the bounding box, in pixels, for video thumbnails.
 */
private const val displayPixels = 460
/**
 * This is the size ceiling, 12 MiB, for GIFs that are read whole into memory.
 */
private const val imageByteLimit = 12L * 1024L * 1024L
