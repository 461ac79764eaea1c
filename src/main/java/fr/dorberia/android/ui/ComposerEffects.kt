/*
 * Builds the composer's animated Compose pieces: an attachment toggle button, the attachment
 * option menu with hand-drawn glyphs, a one-shot flying envelope shown after a send, and a
 * swipe-to-reply wrapper for message content. Each piece asks threadMotionAllowed and picks spring
 * or tween specs when motion is allowed, or snap otherwise. AttachmentMenuButton and
 * AttachmentMenu do not own the expanded flag; the caller holds it and passes the same value to
 * both. The button reports taps through toggle, and the menu reports back presses through close
 * and row taps through select. SwipeToReply keeps the drag offset in state objects that it shares
 * with the pointer gesture routine, and it renders both the glyph behind the row and the row's own
 * translation from that offset.
 */
package fr.dorberia.android.ui

import android.animation.ValueAnimator
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dorberia.android.R

/**
 * Returns true only when the app-level animations preference is on and the system animator
 * duration scale is not zero. If either is off, callers fall back to snap specs, so changes happen
 * instantly.
 */
@Composable
fun threadMotionAllowed(): Boolean =
    LocalUiPreferences.current.animations && ValueAnimator.areAnimatorsEnabled()

@Composable
fun AttachmentMenuButton(expanded: Boolean, enabled: Boolean, toggle: () -> Unit) {
    val motion = threadMotionAllowed()
    // Spins the plus icon 45 degrees while the menu is open, which turns it into a cross.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 45f else 0f,
        animationSpec = if (motion) spring() else snap(),
    )
    // Screen readers announce this as the button's state, so the same control is heard as either
    // expanded or collapsed.
    val state = stringResource(
        if (expanded) R.string.attachment_menu_expanded else R.string.attachment_menu_collapsed,
    )
    IconButton(
        onClick = toggle,
        modifier = Modifier
            .padding(bottom = 4.dp)
            .semantics { stateDescription = state }
            .background(if (expanded) ink else Color.Transparent, CircleShape),
        enabled = enabled,
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.attachments),
            modifier = Modifier.graphicsLayer { rotationZ = rotation },
            tint = if (enabled) amber else muted,
        )
    }
}

@Composable
fun AttachmentMenu(
    expanded: Boolean,
    close: () -> Unit,
    select: (AttachmentOption) -> Unit,
) {
    val motion = threadMotionAllowed()
    // While the menu is open, the system back gesture closes it instead of leaving the screen.
    // While it is closed, back falls through to other handlers.
    BackHandler(enabled = expanded, onBack = close)
    // The menu grows upward from its bottom edge, next to the composer. Exit runs slightly faster
    // than enter. Without motion, both changes are immediate.
    AnimatedVisibility(
        visible = expanded,
        enter = expandVertically(
            animationSpec = if (motion) tween(230) else snap(),
            expandFrom = Alignment.Bottom,
        ) + fadeIn(animationSpec = if (motion) tween(180) else snap()),
        exit = shrinkVertically(
            animationSpec = if (motion) tween(190) else snap(),
            shrinkTowards = Alignment.Bottom,
        ) + fadeOut(animationSpec = if (motion) tween(150) else snap()),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            shape = card,
            color = ink,
            border = BorderStroke(1.dp, outline),
        ) {
            Column(modifier = Modifier.padding(6.dp)) {
                // Adds one row per enum entry, in declaration order. select receives the tapped
                // option; closing the menu after a selection is left to the caller.
                AttachmentOption.entries.forEach { option ->
                    Surface(
                        onClick = { select(option) },
                        shape = RoundedCornerShape(12.dp),
                        color = ink,
                        enabled = expanded,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 45.dp)
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .background(amber.copy(alpha = 0.1f), RoundedCornerShape(9.dp)),
                                contentAlignment = Alignment.Center,
                            ) {
                                AttachmentGlyph(option)
                            }
                            Text(
                                text = stringResource(option.label),
                                color = ivory,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AttachmentGlyph(option: AttachmentOption) {
    // Sticker uses a stock icon and returns early; every other option is drawn on the canvas
    // below.
    if (option == AttachmentOption.STICKER) {
        Icon(
            imageVector = Icons.Default.Face,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = amber,
        )
        return
    }
    // All coordinates are fractions of the 18dp canvas, so the glyph scales with density. The
    // frame spans x 0.06 to 0.94 and y 0.12 to 0.88 of the box.
    Canvas(modifier = Modifier.size(18.dp)) {
        val stroke = Stroke(
            width = 1.65.dp.toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        val w = size.width
        val h = size.height
        drawRoundRect(
            amber,
            topLeft = Offset(w * 0.06f, h * 0.12f),
            size = Size(w * 0.88f, h * 0.76f),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = stroke,
        )
        when (option) {
            AttachmentOption.MEDIA -> {
                // Media shows a small sun dot above a zigzag ridge line, drawn with the shared
                // stroke.
                drawCircle(amber, radius = w * 0.07f, center = Offset(w * 0.27f, h * 0.34f))
                drawPath(
                    Path().apply {
                        moveTo(w * 0.1f, h * 0.73f)
                        lineTo(w * 0.37f, h * 0.5f)
                        lineTo(w * 0.55f, h * 0.65f)
                        lineTo(w * 0.77f, h * 0.44f)
                        lineTo(w * 0.91f, h * 0.59f)
                    },
                    amber,
                    style = stroke,
                )
            }
            AttachmentOption.FILE -> {
                // File shows two text-like lines inside the frame; the second one ends earlier, at
                // 0.62 of the width instead of 0.74.
                drawLine(amber, Offset(w * 0.24f, h * 0.39f), Offset(w * 0.74f, h * 0.39f), stroke.width, StrokeCap.Round)
                drawLine(amber, Offset(w * 0.24f, h * 0.61f), Offset(w * 0.62f, h * 0.61f), stroke.width, StrokeCap.Round)
            }
            AttachmentOption.GIF -> {
                // Gif draws a closed triangle with no style argument, so it is filled. It reads as
                // a play mark.
                drawPath(
                    Path().apply {
                        moveTo(w * 0.4f, h * 0.29f)
                        lineTo(w * 0.68f, h * 0.5f)
                        lineTo(w * 0.4f, h * 0.71f)
                        close()
                    },
                    amber,
                )
            }
            // Sticker returned earlier; this branch only keeps the when exhaustive.
            AttachmentOption.STICKER -> Unit
        }
    }
}

@Composable
fun SentEnvelope(
    id: String,
    modifier: Modifier = Modifier,
    finished: () -> Unit,
) {
    val view = LocalView.current
    val context = LocalContext.current
    // May be null; the check below then treats the device as not qualifying for the trail.
    val powerManager = context.getSystemService(PowerManager::class.java)
    // The trail is only drawn on high refresh displays outside power saving.
    val highRefresh = remember(view) {
        // Uses the fastest mode the display supports, not the current rate. A missing display or
        // an empty mode list yields false. The value is remembered per view, so a later change in
        // power saving is not picked up.
        view.display?.supportedModes?.maxOfOrNull { it.refreshRate }?.let {
            it >= 119f && powerManager != null && !powerManager.isPowerSaveMode
        } ?: false
    }
    // Keyed by id, so a new id creates a fresh Animatable starting at 0 and replays the flight.
    val progress = remember(id) { Animatable(0f) }
    // Lets the effect call the newest finished callback without restarting the animation when the
    // caller passes a new lambda.
    val finish by rememberUpdatedState(finished)
    // finish runs only after animateTo completes. If the effect is cancelled because the id
    // changes or the envelope leaves composition, animateTo throws and finish is skipped.
    LaunchedEffect(id) {
        progress.animateTo(1f, animationSpec = tween(780, easing = LinearEasing))
        finish()
    }
    val shape = RoundedCornerShape(17.dp)
    Box(modifier = modifier.size(90.dp), contentAlignment = Alignment.BottomEnd) {
        if (highRefresh) {
            Canvas(modifier = Modifier.matchParentSize()) {
                // Position follows an eased curve of the linear progress, while the fade-in and
                // fade-out timing below read progress directly.
                val travel = FastOutSlowInEasing.transform(progress.value)
                // Draws three trail dots; higher indices are larger (2, 3, 4 dp) and travel
                // further. At travel 1, x ends at 0.42, 0.30 and 0.18 of the width.
                repeat(3) { index ->
                    val x = size.width * (0.74f - (index * 0.12f + 0.32f) * travel)
                    val y = size.height * (0.8f - (index * 0.16f + 0.3f) * travel)
                    drawCircle(
                        amber,
                        radius = (2 + index).dp.toPx(),
                        center = Offset(x, y),
                        alpha = ((1f - travel) * 0.80f * (travel * 6f).coerceAtMost(1f))
                            .coerceAtLeast(0f),
                    )
                }
            }
        }
        Image(
            painterResource(R.drawable.ink_envelope),
            contentDescription = null,
            modifier = Modifier
                .size(66.dp)
                .graphicsLayer {
                    val travel = FastOutSlowInEasing.transform(progress.value)
                    // By the end, the envelope has moved 18dp left and 36dp up, toward the top
                    // start of its 90dp box.
                    translationX = (-18).dp.toPx() * travel
                    translationY = (-36).dp.toPx() * travel
                    // Fully opaque from about progress 0.11 up to 0.75, then fading over the last
                    // quarter. For example, progress 0.9 gives min(8.1, 0.4, 1) = 0.4.
                    alpha = minOf(progress.value * 9f, (1f - progress.value) * 4f, 1f)
                    // Grows from 72% to full size over the first sixth; progress 0.1 gives 0.72 +
                    // 0.28 × 0.6 ≈ 0.89.
                    val scale = 0.72f + 0.28f * (progress.value * 6f).coerceAtMost(1f)
                    scaleX = scale
                    scaleY = scale
                    // Tilts from 9 degrees to −13 degrees as it flies.
                    rotationZ = 9f - travel * 22f
                }
                .clip(shape)
                .border(1.dp, amber.copy(alpha = 0.65f), shape),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
fun SwipeToReply(
    reply: (() -> Unit)?,
    motion: Boolean,
    content: @Composable (Modifier) -> Unit,
) {
    // Without a reply callback, content gets a bare Modifier with no gesture or accessibility
    // action. Switching between null and non-null drops the remembered drag state.
    if (reply == null) {
        content(Modifier)
        return
    }

    // The pointerInput block is keyed on Unit and is never restarted, so it and the accessibility
    // action read the callback through this State to see the current one.
    val latestReply = rememberUpdatedState(reply)
    val replyAction = stringResource(R.string.reply)
    val rawOffset = remember { mutableFloatStateOf(0f) }
    val dragging = remember { mutableStateOf(false) }
    // Snapping while dragging keeps the row glued to the finger. After release, the offset springs
    // back to the target, or snaps when motion is off.
    val animated by animateFloatAsState(
        targetValue = rawOffset.floatValue,
        animationSpec = if (dragging.value || !motion) snap() else spring(),
    )
    // The threshold is the distance passed as the reply trigger; the cap is passed as the
    // gesture's limit.
    val threshold = 52.dp
    val cap = 70.dp
    val thresholdPx = with(LocalDensity.current) { threshold.toPx() }
    Box(contentAlignment = Alignment.TopStart) {
        // The glyph exists only while the row is shifted right. Its alpha reaches 1 at 30dp, so
        // 15dp of offset gives 0.5.
        if (animated > 0f) {
            ReplyGlyph(
                active = rawOffset.floatValue >= thresholdPx,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 4.dp)
                    .size(28.dp)
                    .graphicsLayer { alpha = (animated / 30.dp.toPx()).coerceIn(0f, 1f) },
            )
        }
        content(
            Modifier
                .pointerInput(Unit) {
                    awaitEachGesture {
                        swipeToReplyGesture(
                            threshold = threshold.toPx(),
                            limit = cap.toPx(),
                            dragging = dragging,
                            dragX = rawOffset,
                            onReply = latestReply,
                        )
                    }
                }
                .semantics {
                    // Gives screen-reader users a reply action without swiping; returning true
                    // reports the action as handled.
                    customActions = listOf(
                        CustomAccessibilityAction(replyAction) {
                            latestReply.value()
                            true
                        },
                    )
                }
                .graphicsLayer { translationX = animated },
        )
    }
}

@Composable
private fun ReplyGlyph(active: Boolean, modifier: Modifier) {
    // The inactive background is ink tinted 15% toward amber; when active it is full amber, and
    // the arrow stroke switches to ink so it stays visible.
    Canvas(
        modifier = modifier
            .background(lerp(ink, amber, if (active) 1f else 0.15f), CircleShape)
            .padding(6.dp),
    ) {
        // Draws a left-pointing chevron, then starts a new subpath at its tip for a shaft that
        // curves downward at the right end.
        val path = Path().apply {
            moveTo(size.width * 0.42f, size.height * 0.18f)
            lineTo(size.width * 0.12f, size.height * 0.48f)
            lineTo(size.width * 0.42f, size.height * 0.77f)
            moveTo(size.width * 0.12f, size.height * 0.48f)
            lineTo(size.width * 0.60f, size.height * 0.48f)
            quadraticTo(size.width * 0.87f, size.height * 0.48f, size.width * 0.87f, size.height * 0.84f)
        }
        drawPath(
            path,
            if (active) ink else amber,
            style = Stroke(1.7.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
