/*
 * Loads artwork bitmaps from the app's assets through KitCache on the IO dispatcher and draws them
 * in two ways: as a plain image with an optional placeholder, or as a nine-slice "paper" panel
 * stretched to any size with rounded-looking corners. Both drawing paths share kitBitmap, which
 * yields null until loading finishes. The paper path then draws a flat fallback colour for the
 * keys it knows. The two font values expose the same message font family under call and settings
 * names.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both kit fonts refer to the same family, so changing uzelMessageFontFamily changes call and
 * settings text together.
 */
val CallKitFont: FontFamily = uzelMessageFontFamily

val SettingsKitFont: FontFamily = uzelMessageFontFamily

@Composable
fun kitBitmap(key: String, maximum: Int): ImageBitmap? {
    val context = LocalContext.current
    val assets = context.applicationContext.assets
    // Starts at null and reloads whenever the asset manager, key or maximum changes, so callers
    // must handle null during the first frames and after any key change.
    return produceState<ImageBitmap?>(null, assets, key, maximum) {
        value = withContext(Dispatchers.IO) { KitCache.image(assets, key, maximum) }
    }.value
}

@Composable
fun KitArt(
    key: String,
    modifier: Modifier = Modifier,
    maximum: Int = 384,
    contentScale: ContentScale = ContentScale.Fit,
    placeholder: @Composable (() -> Unit)? = null,
) {
    val bitmap = kitBitmap(key, maximum)
    Box(modifier.testTag("kit-$key"), contentAlignment = Alignment.TopStart) {
        // While loading, or if no bitmap is produced, only the placeholder is shown, or nothing
        // when none is given.
        if (bitmap == null) placeholder?.invoke()
        else Image(bitmap, null, Modifier.fillMaxSize(), contentScale = contentScale)
    }
}

@Composable
fun KitPaper(key: String, modifier: Modifier = Modifier, corner: Dp = 14.dp) {
    val bitmap = kitBitmap(key, 1000)
    Canvas(
        modifier.testTag("kit-$key"),
        onDraw = remember<DrawScope.() -> Unit>(bitmap, key, corner) {
            draw@{
                if (bitmap == null) {
                    // In dark mode every key except the call panel paper falls back to numberPaper
                    // instead of its light colour.
                    val dark = AppAppearance.tokens.dark && key != "call/panel-paper"
                    drawRect(when {
                        dark -> numberPaper
                        key == "call/panel-paper" || key == "settings/settings-paper" ->
                            Color(0xFF242720)
                        key == "settings/mood-paper" || key == "photo/send-button-bg" ->
                            Color(0xFF245343)
                        key == "settings/profile-paper" || key == "settings/header-paper" ||
                            key == "touch/choice-paper" || key == "photo/paper-landscape" ||
                            key == "gesture-dialog/paper" || key == "photo/paper-portrait" ->
                            Color(0xFFF2EBD8)
                        else -> return@draw
                    })
                    return@draw
                }
                // Fractions of the source bitmap that count as fixed corners. For example, a 400
                // by 300 bitmap with the default 0.08 and 0.10 gives 32 and 30 pixel corners, each
                // capped at a third of that side.
                val (fx, fy) = when (key) {
                    "settings/header-paper" -> 0.10f to 0.20f
                    "photo/send-button-bg" -> 0.10f to 0.24f
                    "photo/caption-field-border" -> 0.12f to 0.30f
                    "gesture-dialog/paper" -> 0.08931419f to 0.08931419f
                    else -> 0.08f to 0.10f
                }
                // Nine-slice: corners keep their size, edges and center are stretched.
                val sx = (bitmap.width * fx).roundToInt().coerceIn(1, bitmap.width / 3)
                val sy = (bitmap.height * fy).roundToInt().coerceIn(1, bitmap.height / 3)
                // The on-screen corner comes from the corner Dp, capped at a third of the canvas.
                // For example, 14dp at density 2 is 28px, but a 60px-wide canvas caps it at 20px,
                // leaving a 20px stretched centre.
                val cx = corner.toPx().roundToInt().coerceAtMost((size.width / 3f).toInt())
                val cy = corner.toPx().roundToInt().coerceAtMost((size.height / 3f).toInt())
                val srcX = intArrayOf(0, sx, bitmap.width - sx, bitmap.width)
                val srcY = intArrayOf(0, sy, bitmap.height - sy, bitmap.height)
                val dstX = intArrayOf(0, cx, size.width.roundToInt() - cx, size.width.roundToInt())
                val dstY = intArrayOf(0, cy, size.height.roundToInt() - cy, size.height.roundToInt())
                for (row in 0..2) for (column in 0..2) {
                    // Skips cells with no positive width or height, which happens when the canvas
                    // is zero-sized along an axis.
                    if (dstX[column + 1] <= dstX[column] || dstY[row + 1] <= dstY[row]) continue
                    drawImage(
                        bitmap,
                        srcOffset = IntOffset(srcX[column], srcY[row]),
                        srcSize = IntSize(
                            srcX[column + 1] - srcX[column], srcY[row + 1] - srcY[row],
                        ),
                        dstOffset = IntOffset(dstX[column], dstY[row]),
                        dstSize = IntSize(
                            dstX[column + 1] - dstX[column], dstY[row + 1] - dstY[row],
                        ),
                        colorFilter = when {
                            // Modulate multiplies each pixel by numberPaper, darkening the paper
                            // while keeping its texture.
                            AppAppearance.tokens.dark && key != "call/panel-paper" ->
                                ColorFilter.tint(numberPaper, BlendMode.Modulate)
                            else -> null
                        },
                        filterQuality = FilterQuality.Medium,
                    )
                }
            }
        },
    )
}
