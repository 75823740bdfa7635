/*
 * Wraps screen content in a box that records each drawn frame into the graphics layer held by a
 * remembered state, draws that layer, and then tells the state which destination drew. When the
 * state holds an outgoing bitmap, the bitmap is laid over the content at the state's opacity.
 * While the state reports running, pointer input is consumed in the initial pass.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag

const val SCREEN_CAPTURE_BUDGET_MILLIS = 160L
const val SCREEN_FIRST_FRAME_BUDGET_MILLIS = 160L

@Composable
fun rememberScreenDissolve(): ScreenDissolveState {
  val layer = rememberGraphicsLayer()
  // The state is keyed on the layer, so a new one is built only when the remembered graphics layer
  // changes.
  return remember(layer) { ScreenDissolveState(layer) }
}

@Composable
fun ScreenDissolve(
  state: ScreenDissolveState,
  destination: String,
  modifier: Modifier = Modifier,
  backgroundColor: Color = MaterialTheme.colorScheme.background,
  content: @Composable BoxScope.() -> Unit,
) {
  // Keying pointerInput on running restarts the handler when the flag flips, which cancels the
  // endless loop once running turns false.
  Box(
    modifier = modifier.pointerInput(state.running) {
      // While the dissolve runs, swallow every pointer event before children see it.
      if (state.running) {
        awaitPointerEventScope {
          while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { change -> change.consume() }
          }
        }
      }
    },
    contentAlignment = Alignment.TopStart,
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .drawWithContent {
          // Record the screen into the state's layer so it can be captured for the next transition.
          state.layer.record {
            // The background is painted first, so the recorded layer has no transparent gaps where
            // content draws nothing.
            drawRect(backgroundColor)
            this@drawWithContent.drawContent()
          }
          drawLayer(state.layer)
          state.frameDrawn(destination)
        },
    ) {
      content()
    }
    val outgoing = state.outgoing
    if (outgoing != null) {
      // ContentScale.None with TopStart draws the bitmap unscaled, pinned to the top-left corner.
      Image(
        bitmap = outgoing,
        contentDescription = null,
        modifier = Modifier
          .matchParentSize()
          .graphicsLayer { alpha = state.opacity.value }
          .testTag("screen-dissolve-overlay"),
        alignment = Alignment.TopStart,
        contentScale = ContentScale.None,
      )
    }
  }
}
