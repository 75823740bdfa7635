/*
 * Keeps one graphics layer per message bubble and, when bubbles are removed, rasterizes those
 * layers so the captured images can be animated breaking apart after the bubbles are gone. Bubbles
 * get a layer from attach and are flagged on detach. removed snapshots them under a time budget
 * and moves the captured frames into outgoing, a snapshot map that composition can observe.
 * MessageDisintegrationOverlay draws one outgoing frame as shrinking, drifting, rising cells and
 * then calls onFinished, after which finish can release its layer. close releases every layer
 * still held.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.text.TextLayoutResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Holds the graphics layers of message bubbles.
 *
 * When bubbles are removed, their layers are rasterized once and kept in [outgoing] so they
 * can still be drawn after the bubble itself is gone.
 */
class MessageDisintegration(private val graphics: GraphicsContext) {
    /**
     * A bubble's layer and its last known bounds; image stays null unless capture succeeded, and
     * only frames with an image are moved to outgoing.
     */
    class Frame(
        val layer: GraphicsLayer,
        var bounds: Rect = Rect.Zero,
        var attached: Boolean = true,
    ) {
        var image: ImageBitmap? = null
        var recallAvatar: String? = null
        var textLayout: TextLayoutResult? = null
        var textOrigin: Offset = Offset.Zero
    }

    val frames: MutableMap<String, Frame> = mutableMapOf()
    /**
     * A snapshot-state map, so composition reading it updates when frames are added or finished;
     * frames is a plain map that nothing observes.
     */
    val outgoing: SnapshotStateMap<String, Frame> = mutableStateMapOf()

    /**
     * An existing id keeps its layer, so re-attaching after detach reuses it rather than creating
     * a second one.
     */
    fun attach(id: String): Frame =
        frames.getOrPut(id) { Frame(graphics.createGraphicsLayer()) }.also { it.attached = true }

    fun detach(id: String) {
        frames[id]?.attached = false
    }

    /** Captures the layers of the removed bubbles; captured frames move to [outgoing] (at most
     * 16 at a time), all others are released.
     */
    suspend fun removed(ids: Set<String>) {
        // With system animations off nothing is captured, so every removed frame keeps a null
        // image and is released below.
        if (ValueAnimator.areAnimatorsEnabled()) {
            // Capturing is given at most 200 ms.
            withTimeoutOrNull(200L) {
                // Frames with empty bounds are skipped, and take allows only the free slots under
                // the cap of 16: with 13 outgoing, at most 3 are captured.
                ids.asSequence()
                    .mapNotNull { frames[it] }
                    .filter { !it.bounds.isEmpty }
                    .take((16 - outgoing.size).coerceAtLeast(0))
                    .forEach { frame ->
                        try {
                            frame.image = frame.layer.toImageBitmap()
                        } catch (e: CancellationException) {
                            // Rethrowing lets the 200 ms timeout stop capturing; any other failure
                            // just leaves image null.
                            throw e
                        } catch (_: Exception) {
                        } catch (_: OutOfMemoryError) {
                        }
                    }
            }
        }

        ids.forEach { id ->
            val frame = frames.remove(id) ?: return@forEach
            // A frame without an image, or one arriving once outgoing already holds 16, has its
            // layer released at once.
            if (frame.image == null || outgoing.size >= 16) {
                graphics.releaseGraphicsLayer(frame.layer)
            } else {
                outgoing[id] = frame
            }
        }
    }

    /** Releases the layers of detached bubbles without capturing them. */
    fun pruneDetached() {
        // Ids are collected into a list first, so frames is not modified while it is being
        // filtered.
        frames.filterValues { !it.attached }.keys.toList().forEach { id ->
            frames.remove(id)?.let { graphics.releaseGraphicsLayer(it.layer) }
        }
    }

    /**
     * Unknown ids do nothing, so a second call for the same id releases nothing twice.
     */
    fun finish(id: String) {
        outgoing.remove(id)?.let { graphics.releaseGraphicsLayer(it.layer) }
    }

    /**
     * Both maps are emptied, so later attach calls start over with new layers.
     */
    fun close() {
        (frames.values + outgoing.values).forEach { graphics.releaseGraphicsLayer(it.layer) }
        frames.clear()
        outgoing.clear()
    }
}

const val MESSAGE_EXIT_DURATION_MILLIS = 480
@Composable
fun MessageDisintegrationOverlay(
    id: String,
    frame: MessageDisintegration.Frame,
    origin: Offset,
    onFinished: () -> Unit
) {
    // Keyed by id, so a different id restarts progress at 0 with a cleared overlay.
    val progress = remember(id) { Animatable(0f) }
    val overlay = remember(id) { mutableStateOf<ImageBitmap?>(null) }
    // The effect starts once per id, so it reads the latest callback through this state.
    val complete = rememberUpdatedState(onFinished)
    LaunchedEffect(id) {
        try {
            overlay.value = frame.image
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(MESSAGE_EXIT_DURATION_MILLIS, easing = LinearEasing)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed animation still ends the overlay normally.
        } catch (e: OutOfMemoryError) {
            // Same for running out of memory while drawing the captured image.
        } finally {
            // Runs after success, after a swallowed failure, and on cancellation, so onFinished is
            // called in each of these cases.
            overlay.value = null
            complete.value()
        }
    }
    Canvas(
        Modifier
            .fillMaxSize()
            .testTag(if (overlay.value == null) "deletion-capture-$id" else "deletion-overlay-$id")
    ) {
        val image = overlay.value ?: return@Canvas
        val value = progress.value
        // Cells are at least 7 dp and grow so that an image has about 600 cells at most: a 600×300
        // px image gives ceil(sqrt(300)) = 18 px, unless 7 dp is larger.
        val cell = maxOf(
            7.dp.toPx().roundToInt(),
            ceil(sqrt(image.width.toDouble() * image.height / 600.0)).toInt()
        )
        // Draws the image at the bubble's old position relative to origin; the finally block
        // undoes the shift.
        val dx = frame.bounds.left - origin.x
        val dy = frame.bounds.top - origin.y
        drawContext.transform.translate(dx, dy)
        try {
            var cellIndex = 0
            for (y in 0 until image.height step cell) {
                for (x in 0 until image.width step cell) {
                    // Pseudo-random per-cell values derived from the cell index and the message id.
                    val entropy = cellIndex * 1_103_515_245 + id.hashCode()
                    val delay = (entropy ushr 1) % 100 / 100f * 0.22f
                    // Each cell starts after its delay but still reaches 1 when value does: delay
                    // 0.2 and value 0.6 give 0.5.
                    val local = ((value - delay) / (1f - delay)).coerceIn(0f, 1f)
                    val width = minOf(cell, image.width - x)
                    val height = minOf(cell, image.height - y)
                    // Cells shrink to 20%, drift up to 50 dp sideways, rise 12 to 53 dp along a
                    // quadratic, and fade out together.
                    val scale = 1f - local * 0.8f
                    val drift = ((entropy ushr 9) % 101 - 50) * density * local
                    val fall = (12f + (entropy ushr 17) % 42) * density * local * local
                    drawImage(
                        image = image,
                        srcOffset = IntOffset(x, y),
                        srcSize = IntSize(width, height),
                        dstOffset = IntOffset(
                            (x + drift + width * (1f - scale) / 2f).roundToInt(),
                            (y - fall).roundToInt()
                        ),
                        dstSize = IntSize(
                            maxOf(1, (width * scale).roundToInt()),
                            maxOf(1, (height * scale).roundToInt())
                        ),
                        alpha = 1f - local
                    )
                    cellIndex++
                }
            }
        } finally {
            drawContext.transform.translate(-dx, -dy)
        }
    }
}
