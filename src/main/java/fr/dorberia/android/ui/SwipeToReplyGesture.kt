package fr.dorberia.android.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/** Reusable drag loop for the chat swipe-to-reply interaction. */
internal suspend fun AwaitPointerEventScope.swipeToReplyGesture(
    threshold: Float,
    limit: Float,
    dragging: MutableState<Boolean>,
    dragX: MutableFloatState,
    onReply: State<() -> Unit>,
) {
    // Starts even if a child already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Start dragging only once the pointer moves right past the touch slop.
    val start =
        awaitHorizontalTouchSlopOrCancellation(down.id) { change, overSlop ->
            if (overSlop <= 0f) return@awaitHorizontalTouchSlopOrCancellation
            // Consuming accepts the slop. A leftward move returns above unconsumed, so the
            // detector keeps waiting and only a rightward move starts the drag.
            change.consume()
            dragging.value = true
            dragX.floatValue = overSlop.coerceAtMost(limit)
        } ?: return

    // Keep the bubble under the finger, clamped between 0 and the limit.
    val completed =
        horizontalDrag(start.id) { change ->
            val next =
                (dragX.floatValue + change.positionChange().x).coerceIn(
                    0f,
                    limit,
                )
            dragX.floatValue = next
            change.consume()
        }
    // Must be read before the reset below. completed is false when the pointer is cancelled, so no
    // reply follows.
    val reachedThreshold = completed && dragX.floatValue >= threshold

    // Reset the drag state on release, then reply if the threshold was reached.
    dragging.value = false
    dragX.floatValue = 0f
    // Reading through State invokes the current callback, not one captured when the gesture began.
    if (reachedThreshold) onReply.value.invoke()
}
