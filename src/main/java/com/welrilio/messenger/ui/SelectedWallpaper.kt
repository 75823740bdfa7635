/*
 * Draws the chosen chat wallpaper as a canvas fill that covers the whole composable, with a paper
 * color underneath and the bitmap faded and color-filtered according to a tone. The bitmap starts
 * as whatever SelectedWallpaperAsset has cached and is then replaced by an asynchronous load. A
 * Paint holding a BitmapShader is rebuilt when the bitmap, density, choice or tone changes. On
 * each draw, geometry.capture yields crop bounds, and the shader's local matrix is recomputed only
 * when those bounds differ from the last ones. SPHYNX tiles at a fixed 640 dp size with a
 * horizontal offset, while other choices are scaled through geometry.cover.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import kotlin.math.max
import kotlin.math.roundToInt

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SelectedChatWallpaper(choice: ChatWallpaperChoice, modifier: Modifier) {
    val context = LocalContext.current.applicationContext
    val density = LocalDensity.current
    val code = LocalWindowInfo.current.containerSize
    // Bottom inset of the system bars and display cutout together, also used as a remember key so
    // geometry is rebuilt when it changes.
    val keyboard = WindowInsets.systemBarsIgnoringVisibility.union(WindowInsets.displayCutout).getBottom(density)
    val keyboardInsets = WindowInsets.ime
    // A new ChatWallpaperGeometry is made whenever the container size, density, font scale or
    // bottom inset changes, discarding any state the old one held.
    val geometry = remember(code, density.density, density.fontScale, keyboard) { ChatWallpaperGeometry() }
    // key restarts produceState when the choice changes, and the cached bitmap is the initial
    // value, so a cached wallpaper draws on the first frame.
    val loaded = key(context, choice) {
        produceState<Bitmap?>(SelectedWallpaperAsset.cached(choice), context) {
            value = SelectedWallpaperAsset.load(context, choice)
        }
    }
    val appearance = AppAppearance.current
    val tone = remember(appearance, choice) { wallpaperTone(appearance, choice) }
    val paint = remember(loaded.value, density.density, choice, tone) {
        Paint(Paint.FILTER_BITMAP_FLAG).apply {
            loaded.value?.let {
                // SPHYNX repeats the tile in both directions; other wallpapers stretch their edge
                // pixels past the image bounds.
                val tile = if (choice == ChatWallpaperChoice.SPHYNX) Shader.TileMode.REPEAT else Shader.TileMode.CLAMP
                shader = BitmapShader(it, tile, tile)
            }
            // Opacity maps to an alpha of 0 to 255; for example, 0.5 gives 127.5, which rounds to
            // 128.
            alpha = (255 * tone.opacity).roundToInt()
            colorFilter = tone.matrix?.let(::ColorMatrixColorFilter)
        }
    }
    // Reused across draws and mutated in place rather than reallocated each frame.
    val transform = remember { Matrix() }
    // Last bounds the shader matrix was computed for; reset whenever the paint or geometry changes.
    val viewport = remember(paint, geometry) { arrayOfNulls<ChatWallpaperGeometry.Bounds>(1) }
    Canvas(modifier.clipToBounds().testTag("chat-selected-wallpaper")) {
        // When capture returns null, nothing is drawn at all, not even the paper color.
        val crop = geometry.capture(size.width.roundToInt(), size.height.roundToInt(), keyboardInsets.getBottom(this), keyboard) ?: return@Canvas
        // The paper color is painted first, so it shows while the bitmap loads and beneath a
        // partly transparent bitmap.
        drawRect(tone.paper)
        val image = loaded.value ?: return@Canvas
        if (viewport[0] != crop) {
            if (choice == ChatWallpaperChoice.SPHYNX) {
                // 640 dp converted to pixels; at density 2.0 this gives 1280, so a 320-pixel-wide
                // tile is scaled by 4.
                val point = density.density * 640f
                transform.setScale(point / image.width, point / image.height)
                transform.postTranslate(geometry.patternLeft(crop, point), 0f)
            } else {
                val target = if (choice == ChatWallpaperChoice.CORGI) {
                    // CORGI's target height is at least the container height; for example, a
                    // 1080x1500 crop in a 2400-tall container targets 1080x2400.
                    ChatWallpaperGeometry.Bounds(crop.width, max(crop.height, code.height))
                } else crop
                val cover = geometry.cover(target, image.width, image.height)
                transform.setScale(cover.width / image.width, cover.height / image.height)
                transform.postTranslate(cover.left, cover.top)
            }
            paint.shader?.setLocalMatrix(transform)
            viewport[0] = crop
        }
        // The native canvas is used because paint is an android.graphics.Paint rather than a
        // Compose paint.
        drawContext.canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, paint)
    }
}
