/*
 * Draws a sticker in Compose. The bitmap and its ink bounds load in a produceState coroutine keyed
 * on the sticker and the full flag, and the sticker's text label shows while nothing has loaded or
 * when loading fails. Once loaded, a Canvas crops the bitmap to the inked rectangle and scales it
 * to fit, centered. StickerBubble calls this with a fixed bubble size, a per-sticker test tag and
 * full artwork.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.stickers.Sticker
import com.welrilio.messenger.stickers.StickerCatalog
import com.welrilio.messenger.stickers.StickerImages
import com.welrilio.messenger.stickers.displayAlt
import com.welrilio.messenger.stickers.displayLabel
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun StickerImage(
  sticker: Sticker,
  modifier: Modifier = Modifier,
  full: Boolean = false,
) {
  val appContext = LocalContext.current.applicationContext
  val artwork by
    produceState<StickerArtwork?>(null, sticker, full) {
      value =
        try {
          StickerImages.load(appContext, sticker, full)?.let { bitmap ->
            StickerArtwork(
              image = bitmap.asImageBitmap(),
              ink = StickerCatalog.get(appContext).bounds(sticker.id),
            )
          }
        } catch (error: CancellationException) {
          // Cancellation is rethrown so the coroutine can stop when its keys change. The broad
          // catch below would otherwise swallow it.
          throw error
        } catch (_: Exception) {
          null
        }
    }
  // A local copy of the delegated state allows the smart cast to non-null.
  val source = artwork
  if (source == null) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
      Text(sticker.displayLabel, style = MaterialTheme.typography.labelSmall)
    }
  } else
    Canvas(
      modifier.semantics {
        contentDescription = sticker.displayAlt
      }
    ) {
      // Crop the image to its inked bounds and draw them fitted and centered.
      val scale = source.image.width / 512f
      val left = floor(source.ink.left * scale).toInt()
      val top = floor(source.ink.top * scale).toInt()
      val width = ceil(source.ink.right * scale).toInt() - left
      val height = ceil(source.ink.bottom * scale).toInt() - top
      // The smaller ratio keeps both sides inside the canvas. A 151×100 crop in a 208×208 canvas
      // gives fit 1.377, so it draws 208×138 offset 35 down.
      val fit = min(size.width / width, size.height / height)
      val fitWidth = (width * fit).roundToInt()
      val fitHeight = (height * fit).roundToInt()
      drawImage(
        source.image,
        srcOffset = IntOffset(x = left, y = top),
        srcSize = IntSize(width, height),
        dstOffset = IntOffset(
          x = ((size.width - fitWidth) / 2f).roundToInt(),
          y = ((size.height - fitHeight) / 2f).roundToInt(),
        ),
        dstSize = IntSize(fitWidth, fitHeight),
      )
    }
}

@Composable
fun StickerBubble(sticker: Sticker) =
  StickerImage(
    sticker,
    Modifier
      .widthIn(max = 224.dp)
      .size(208.dp)
      .testTag("sticker-bubble-${sticker.id}"),
    full = true,
  )
