package fr.dorberia.android.core

import android.media.Image

/**
 * Nearest-neighbour scale of the source crop into target, rotated by 90, 180 or 270; any other
 * rotation copies unrotated. Expects three planes with chroma at half resolution.
 */
internal fun copyRotatedYuv(source: Image, target: Image, rotation: Int) {
    val crop = source.cropRect
    for (p in 0..2) {
        val from = source.planes[p]
        val to = target.planes[p]
        // Chroma planes use half the crop and target size, so a 640-wide crop gives 320 chroma
        // columns.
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
                        sourceX = x * width / targetWidth
                        sourceY = y * height / targetHeight
                    }
                }
                // Absolute get and put leave both buffer positions unchanged.
                val value = input[origin + (top + sourceY) * from.rowStride + (left + sourceX) * from.pixelStride]
                output.put(destinationRow + x * to.pixelStride, value)
            }
        }
    }
}
