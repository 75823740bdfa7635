/*
 * Shows one photo full screen with pinch and pan zoom, double-tap zoom, a tap that shows or hides
 * the Close and Save row, and a drag down to dismiss. Zoom state lives in scale and offset, which
 * are keyed to photo.id so a new photo starts unzoomed. The page lambda draws the bitmap using
 * that zoom state and decodes it at a size that grows once zoomed in. A pointer loop claims
 * single-finger, mostly vertical drags while the photo is not zoomed and adds them to
 * dismissDistance, which shifts the whole box. On release it either calls dismiss or springs the
 * distance back, and generation counters stop an older settle animation from writing over a newer
 * gesture or a close.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.media.Photo
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun SinglePhotoViewer(
  photo: Photo,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val configuration = LocalConfiguration.current
  // The longer screen side in pixels; for example, 400 by 800 dp at density 2 gives 1600.
  val baseDecodeSize = with(LocalDensity.current) {
    maxOf(configuration.screenWidthDp, configuration.screenHeightDp).dp.roundToPx()
  }
  var scale by remember(photo.id) { mutableFloatStateOf(1f) }
  var baseScale by remember(photo.id) { mutableFloatStateOf(1f) }
  var chromeVisible by remember { mutableStateOf(true) }
  var pageDragging by remember { mutableStateOf(false) }
  var dismissDistance by remember { mutableFloatStateOf(0f) }
  var previousPage by remember { mutableStateOf<Pair<Photo, Bitmap>?>(null) }
  var nextPage by remember { mutableStateOf<Pair<Photo, Bitmap>?>(null) }
  // Zoomed-in photos are decoded at a higher resolution.
  val decodeSize = remember(baseDecodeSize, photo.id) {
    // With baseDecodeSize 1600, zooming to 1.2 raises the decode size to 2048, while a base of
    // 3000 stays at 3000; derivedStateOf changes only when the result changes.
    derivedStateOf { if (scale > 1.05f) maxOf(2048, baseDecodeSize) else baseDecodeSize }
  }
  var offset by remember(photo.id) { mutableStateOf(Offset.Zero) }
  // produceState keeps its current value while a decode for a new size runs, and a null decode
  // result leaves that value in place, so the last good bitmap stays on screen.
  val page: @Composable (Photo) -> Unit = { pagePhoto ->
    var cachedBitmap by remember(pagePhoto) { mutableStateOf<Bitmap?>(null) }
    val decoded by produceState(initialValue = cachedBitmap, pagePhoto, decodeSize.value) {
      decodePhotoBitmap(context, pagePhoto.localPath, pagePhoto.rotationDegrees, decodeSize.value)?.let { value = it }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      val bitmap = decoded
      if (bitmap != null) {
        // View-once photos are never kept in memory.
        SideEffect {
          if (!pagePhoto.viewOnce) {
            cachedBitmap = bitmap
          }
        }
        Image(
          bitmap = bitmap.asImageBitmap(),
          contentDescription = null,
          modifier =
            Modifier.fillMaxSize().graphicsLayer {
              // Scale and offset are read inside the layer block, so zoom and pan changes update
              // the layer without recomposing the page.
              scaleX = scale
              scaleY = scale
              translationX = offset.x
              translationY = offset.y
            },
        )
      }
    }
  }
  var pageDrag by remember { mutableFloatStateOf(0f) }
  var dismissSettleJob by remember { mutableStateOf<Job?>(null) }
  var dismissGeneration by remember { mutableIntStateOf(0) }
  var pageGeneration by remember { mutableIntStateOf(0) }
  var saving by remember { mutableStateOf(false) }
  var saveMessage by remember { mutableStateOf<String?>(null) }
  // The saving flag stops a second save from launching while one is running, and each result
  // replaces the previous message.
  val save: () -> Unit = remember(photo) {
    {
      if (!saving) {
        scope.launch {
          saving = true
          saveMessage = if (savePhotoToGallery(context, photo)) "Photo saved" else "Unable to save photo"
          saving = false
        }
      }
    }
  }
  var transformJob by remember { mutableStateOf<Job?>(null) }
  var viewport by remember { mutableStateOf(Size.Zero) }
  var photoOffset by remember { mutableStateOf(Offset.Zero) }
  var closing by remember { mutableStateOf(false) }
  var pageSettleJob by remember { mutableStateOf<Job?>(null) }
  var pageSettleGeneration by remember { mutableIntStateOf(0) }
  val dismissProgress = remember { Animatable(0f) }
  // The closing flag makes this run once. Bumping dismissGeneration and cancelling the jobs stop
  // any settle or transform work, and onDismiss is called only after dismissProgress reaches 1.
  val dismiss: () -> Unit = remember(onDismiss) {
    {
      if (!closing) {
        closing = true
        pageSettleJob?.cancel()
        pageDragging = false
        pageDrag = 0f
        dismissGeneration += 1
        dismissSettleJob?.cancel()
        transformJob?.cancel()
        scope.launch {
          dismissProgress.animateTo(1f)
          onDismiss()
        }
      }
    }
  }

  // Springs the dismiss drag back to rest unless a newer gesture or closing took over.
  fun settleDismiss(velocity: Float = 0f) {
    if (closing) return
    if (dismissDistance == 0f) return
    dismissGeneration += 1
    // Each animation frame compares this captured value with the counter, so a newer drag or a
    // close, which both increment it, stops this animation's writes even if cancellation arrives
    // late.
    val generation = dismissGeneration
    dismissSettleJob?.cancel()
    dismissSettleJob = scope.launch {
      animate(
        initialValue = dismissDistance,
        targetValue = 0f,
        initialVelocity = photoSettleVelocity(velocity, viewport.height),
        animationSpec = spring(dampingRatio = 1f, stiffness = 950f, visibilityThreshold = 1f),
      ) { value, _ ->
        if (generation == dismissGeneration && !closing) {
          // The clamp keeps a spring that overshoots from pushing the photo above its rest
          // position.
          dismissDistance = value.coerceAtLeast(0f)
        }
      }
    }
  }

  val transformState = rememberTransformableState { zoomChange, panChange, _ ->
    scale = (scale * zoomChange).coerceIn(1f, 5f)
    offset = Offset(offset.x + panChange.x, offset.y + panChange.y)
  }

  Box(
    modifier =
      Modifier
        .fillMaxSize()
        .pointerInput(photo.id) {
          awaitEachGesture {
            // The gesture starts even when the down was already consumed elsewhere.
            val down = awaitFirstDown(requireUnconsumed = false)
            var dragging = false
            while (true) {
              // The Initial pass lets this loop see and consume moves before transformable and the
              // tap detector do.
              val event = awaitPointerEvent(PointerEventPass.Initial)
              val pressed = event.changes.filter { it.pressed }
              if (pressed.isEmpty()) break
              val change = pressed.firstOrNull { it.id == down.id }
              // If a second finger joins or the tracked finger lifts before a drag starts, the
              // loop stops so the pinch goes to transformable. Once a drag has started, it
              // consumes every pointer until all fingers lift.
              if (change == null || pressed.size != 1) {
                if (!dragging) break
                pressed.forEach { it.consume() }
                continue
              }
              if (!dragging) {
                val totalPan = change.position - down.position
                // Slop uses the sum of the x and y distances. Vertical means |y| is more than 1.5
                // times |x|: a move of (10, 20) counts, because 20 > 15, but (15, 20) does not,
                // because 20 < 22.5.
                if (totalPan.y.absoluteValue + totalPan.x.absoluteValue > viewConfiguration.touchSlop) {
                  val verticalDominant = totalPan.y.absoluteValue > totalPan.x.absoluteValue * 1.5f
                  // A zoomed photo or a sideways move is left to panning.
                  if (scale > 1.04f || !verticalDominant) {
                    break
                  }
                  dragging = true
                  // A new drag takes over from any settle animation still running.
                  dismissGeneration += 1
                  dismissSettleJob?.cancel()
                  change.consume()
                }
              } else {
                // Adds each event's vertical step, and the clamp at zero means dragging up never
                // lifts the photo above rest.
                dismissDistance = (dismissDistance + change.position.y - change.previousPosition.y).coerceAtLeast(0f)
                change.consume()
              }
            }
            // The drag must pass 6% of the viewport height, for example more than 120 px in a 2000
            // px viewport. Every other ending goes to settleDismiss, which does nothing when the
            // distance is zero.
            if (dragging && dismissDistance > viewport.height * 0.06f) {
              dismiss()
            } else {
              settleDismiss()
            }
          }
        }
        .pointerInput(photo.id) {
          // Double tap switches between 1 and 2.5, recentres the photo and drops any partial
          // dismiss drag.
          detectTapGestures(
            onTap = { chromeVisible = !chromeVisible },
            onDoubleTap = {
              if (scale > 1f) {
                scale = 1f
                offset = Offset.Zero
              } else {
                scale = 2.5f
                offset = Offset.Zero
              }
              dismissDistance = 0f
            },
          )
        }
        .onSizeChanged { viewport = Size(it.width.toFloat(), it.height.toFloat()) }
        .offset { IntOffset(0, dismissDistance.roundToInt()) }
        .transformable(state = transformState)
        .onGloballyPositioned { coordinates ->
          photoOffset = coordinates.positionInRoot()
        },
    contentAlignment = Alignment.Center,
  ) {
    page(photo)
    // The row shows Close, Save and the last save result, and a tap on the photo hides or shows
    // it.
    if (chromeVisible) {
      Row(modifier = Modifier.align(Alignment.TopCenter)) {
        TextButton(onClick = dismiss) { Text("Close") }
        TextButton(onClick = save) { Text("Save") }
        saveMessage?.let { Text(it) }
      }
    }
  }
}
