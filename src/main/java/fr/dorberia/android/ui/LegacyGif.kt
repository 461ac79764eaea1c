package fr.dorberia.android.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import java.io.InputStream

// Framework-Movie drawable, advanced against a clock measured from start()
// so a slow frame drops ticks instead of distorting the loop.
internal class LegacyGif(
    private val movie: Movie,
) : Drawable(), Animatable {
    private var running = false
    private var startAt = 0L

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun draw(canvas: Canvas) {
        // While stopped, elapsed is 0, so the first frame is shown.
        val elapsed = if (running) SystemClock.uptimeMillis() - startAt else 0L
        // For example, a 1000 ms movie 2350 ms after start shows time 350. A zero duration is
        // raised to 1, so it always shows time 0.
        movie.setTime((elapsed % movie.duration().coerceAtLeast(1)).toInt())
        val saved = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Stretches the movie to the bounds. decode only yields movies with non-zero width and
        // height.
        canvas.scale(
            bounds.width().toFloat() / movie.width(),
            bounds.height().toFloat() / movie.height(),
        )
        movie.draw(canvas, 0f, 0f)
        canvas.restoreToCount(saved)
        // Polls about every 16 ms. nextFrame only invalidates, and draw rereads the clock.
        if (running) scheduleSelf(nextFrame, SystemClock.uptimeMillis() + 16L)
    }

    override fun isRunning(): Boolean = running

    override fun start() {
        // A repeated start keeps the first startAt, so the loop doesn't jump back.
        if (running) return
        running = true
        startAt = SystemClock.uptimeMillis()
        invalidateSelf()
    }

    override fun stop() {
        if (!running) return
        running = false
        unscheduleSelf(nextFrame)
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Alpha and color filter are ignored.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    private val nextFrame =
        Runnable {
            // draw() re-measures from the clock, so only a redraw is needed.
            invalidateSelf()
        }

    companion object {
        /** Returns null for anything `Movie` can't parse or that has an empty size. */
        fun decode(source: InputStream): LegacyGif? {
            val movie =
                Movie.decodeStream(source)?.takeIf {
                    it.width() > 0 && it.height() > 0
                }
            return movie?.let(::LegacyGif)
        }
    }
}
