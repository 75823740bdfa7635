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

/**
 * Holds the graphics layers of message bubbles.
 *
 * When bubbles are removed, their layers are rasterized once and kept in [outgoing] so they
 * can still be drawn after the bubble itself is gone.
 */
class MessageDisintegration(private val graphics: GraphicsContext) {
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
     * Snapshot state, so composition readers update when frames enter or leave.
     */
    val outgoing: SnapshotStateMap<String, Frame> = mutableStateMapOf()

    /**
     * Reuses an existing frame and its layer, marking it attached again.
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
        if (ValueAnimator.areAnimatorsEnabled()) {
            // Capturing is given at most 200 ms.
            withTimeoutOrNull(200L) {
                ids.asSequence()
                    .mapNotNull { frames[it] }
                    .filter { !it.bounds.isEmpty }
                    .take((16 - outgoing.size).coerceAtLeast(0))
                    .forEach { frame ->
                        try {
                            frame.image = frame.layer.toImageBitmap()
                        } catch (e: CancellationException) {
                            // Rethrown so the 200 ms timeout or a cancellation stops capturing
                            // instead of being swallowed by the catch below.
                            throw e
                        } catch (_: Exception) {
                        } catch (_: OutOfMemoryError) {
                        }
                    }
            }
        }

        // Runs even after a timeout, so every removed id always leaves frames.
        ids.forEach { id ->
            val frame = frames.remove(id) ?: return@forEach
            // Frames left without an image are released here, whether capture timed out, failed,
            // was skipped or had empty bounds. The size check also holds the 16 cap as this loop
            // fills outgoing.
            if (frame.image == null || outgoing.size >= 16) {
                graphics.releaseGraphicsLayer(frame.layer)
            } else {
                outgoing[id] = frame
            }
        }
    }

    /** Releases the layers of detached bubbles without capturing them. */
    fun pruneDetached() {
        frames.filterValues { !it.attached }.keys.toList().forEach { id ->
            frames.remove(id)?.let { graphics.releaseGraphicsLayer(it.layer) }
        }
    }

    fun finish(id: String) {
        outgoing.remove(id)?.let { graphics.releaseGraphicsLayer(it.layer) }
    }

    fun close() {
        (frames.values + outgoing.values).forEach { graphics.releaseGraphicsLayer(it.layer) }
        frames.clear()
        outgoing.clear()
    }
}
