/*
 * Captures the outgoing screen from a graphics layer as a bitmap, runs the caller's destination
 * change, waits briefly for the new destination to report a drawn frame, then fades opacity from 1
 * to 0 over 320 ms. The overlay reads outgoing and opacity, and frameDrawn ends the wait when its
 * destination matches.
 */
package com.welrilio.messenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Snapshots the current screen before the destination changes, then fades the snapshot out once
 * the new destination has drawn its first frame.
 */
class ScreenDissolveState internal constructor(internal val layer: GraphicsLayer) {
  var running by mutableStateOf(false)
    private set
  internal var outgoing by mutableStateOf<ImageBitmap?>(null)
    private set
  internal val opacity = Animatable(1f)
  /**
   * Stays false until some frame has been drawn, so the first transition skips the capture.
   */
  private var hasFrame = false
  private var awaitingFrame by mutableStateOf<Pair<String, CompletableDeferred<Unit>>?>(null)

  internal fun frameDrawn(destination: String) {
    hasFrame = true
    awaitingFrame?.let { (expectedDestination, completion) ->
      if (destination == expectedDestination) completion.complete(Unit)
    }
  }

  suspend fun transition(destination: String, changeDestination: suspend () -> Unit) {
    running = true
    try {
      opacity.snapTo(1f)
      // Capture gets 160 ms; a timeout, exception or out-of-memory error gives no snapshot, while
      // cancellation is rethrown so the caller still cancels.
      val snapshot = if (!hasFrame) null else try {
        withTimeoutOrNull(160) { layer.toImageBitmap() }
      } catch (cancellation: CancellationException) {
        throw cancellation
      } catch (_: Exception) {
        null
      } catch (_: OutOfMemoryError) {
        null
      }
      outgoing = snapshot
      val destinationDrawn = CompletableDeferred<Unit>()
      // Registered before changeDestination so a frame drawn during the change is not missed; with
      // no snapshot there is nothing to hold, so no wait.
      if (outgoing != null) awaitingFrame = destination to destinationDrawn
      changeDestination()
      if (outgoing != null) withTimeoutOrNull(160) { destinationDrawn.await() }
      awaitingFrame = null
      opacity.animateTo(0f, tween(durationMillis = 320))
    } finally {
      // Cleared here too so a cancelled or failing change never leaves a stale wait or snapshot.
      awaitingFrame = null
      outgoing = null
      running = false
    }
  }
}
