/*
 * Paints the chat background and supplies the picker glyph for the Custom wallpaper. ChatWallpaper
 * reads the stored choice and draws one of three things: the space wallpaper, a flat paper fill,
 * or another selected wallpaper. The space wallpaper loads its pattern bitmap asynchronously and
 * tints it through a shared Paint. It re-aligns that pattern only when the measured bounds change.
 * trimSpacePatternPadding crops the transparent border of a pattern bitmap and recycles the source
 * when it crops.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize

import kotlin.math.roundToInt

@Composable
fun ChatWallpaper(modifier: Modifier = Modifier) {
    val context = LocalContext.current.applicationContext
    // WallpaperSelection is bound to the application context once per context, so later
    // recompositions reuse the same bound object.
    val preferences = remember(context) { WallpaperSelection.apply { bind(context) } }
    val selection = preferences.current
    if (selection == ChatWallpaperChoice.ORIGINAL) {
        OriginalChatWallpaper(modifier)
    } else if (selection == ChatWallpaperChoice.Custom) {
        val paper = AppAppearance.current.palette.background
        Canvas(modifier.testTag("chat-custom-wallpaper")) { drawRect(paper) }
    } else {
        SelectedChatWallpaper(selection, modifier)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OriginalChatWallpaper(modifier: Modifier) {
    val appearance = AppAppearance.current
    val palette = appearance.palette
    val resources = LocalContext.current.applicationContext.resources
    val density = LocalDensity.current
    val windowSize = LocalWindowInfo.current.containerSize
    val navigationInset = WindowInsets.systemBarsIgnoringVisibility
        .union(WindowInsets.displayCutout)
        .getBottom(density)
    val imeInset = WindowInsets.ime
    // Geometry is rebuilt whenever the window size, density, font scale or navigation inset
    // changes, which also invalidates every cache keyed on it below.
    val geometry = remember(windowSize, density.density, density.fontScale, navigationInset) {
        ChatWallpaperGeometry()
    }
    // Starts from the cached bitmaps if any exist, so an earlier load shows on the first frame. A
    // null value means nothing is loaded yet, and only the background and gradient are drawn.
    val decorativeTexture by produceState<WallpaperBitmaps?>(
        SpaceWallpaperAssets.cached,
        resources,
    ) {
        value = SpaceWallpaperAssets.load(resources)
    }
    val gradientTexture = remember(appearance) {
        if (appearance.canonical == ChatAppearance.GRAPHITE_PAPER) {
            // Dividing by 31 rather than 32 makes the sample coordinates run from 0 to 1
            // inclusive, so the last column and row hit the gradient's far edge.
            val denominator = 31f
            Bitmap.createBitmap(
                32,
                32,
                Bitmap.Config.ARGB_8888,
            ).apply {
                for (y in 0 until 32) {
                    for (x in 0 until 32) {
                        setPixel(
                            x,
                            y,
                            SpaceWallpaperColors.gradient(
                                x / denominator,
                                y / denominator,
                            ),
                        )
                    }
                }
            }.asImageBitmap()
        } else {
            null
        }
    }
    // Acts as a one-slot mutable memo read and written inside the draw lambda without triggering
    // recomposition. It resets to null whenever the texture, geometry or appearance changes, which
    // forces the next draw to re-align the shader.
    val lastBounds = remember(decorativeTexture, geometry, appearance) {
        arrayOfNulls<ChatWallpaperGeometry.Bounds>(1)
    }
    val decorativeBrush = remember(
        decorativeTexture,
        density.density,
        geometry,
        appearance,
    ) {
        decorativeTexture?.let { textures ->
            val tileWidth = 480f * density.density
            val scale = tileWidth / textures.pattern.width
            val shader = BitmapShader(
                textures.pattern,
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT,
            ).apply {
                setLocalMatrix(Matrix().apply { setScale(scale, scale) })
            }
            Paint(Paint.FILTER_BITMAP_FLAG).apply {
                this.shader = shader
                // SRC_IN keeps the pattern's alpha but replaces its colour with the tint.
                colorFilter = PorterDuffColorFilter(
                    if (appearance.canonical == ChatAppearance.GRAPHITE_PAPER) {
                        0xFF80738E.toInt()
                    } else {
                        palette.incomingText.toArgb()
                    },
                    PorterDuff.Mode.SRC_IN,
                )
                // 0.42 × 255 = 107.1, which rounds to alpha 107.
                alpha = (0.42f * 255f).roundToInt()
            }
        }
    }
    Canvas(
        modifier
            .clipToBounds()
            .testTag("chat-space-wallpaper"),
    ) {
        // When capture returns null the whole frame is skipped, background included.
        val bounds = geometry.capture(
            size.width.roundToInt(),
            size.height.roundToInt(),
            imeInset.getBottom(this),
            navigationInset,
        ) ?: return@Canvas
        // Snapshotting into a local lets the null check below smart-cast the delegated state
        // value.
        val textures = decorativeTexture
        drawRect(palette.background)
        gradientTexture?.let { images ->
            drawImage(
                image = images,
                dstSize = IntSize(bounds.width, bounds.height),
                filterQuality = FilterQuality.Medium,
            )
        }
        if (textures != null && decorativeBrush != null) {
            // Re-align the pattern only when the captured bounds change.
            if (lastBounds[0] != bounds) {
                // The scale repeats the one set when the brush was built; the added translation
                // shifts the tiling horizontally to the geometry's chosen left edge.
                decorativeBrush.shader?.setLocalMatrix(
                    Matrix().apply {
                        val tileWidth = 480f * density.density
                        setScale(
                            tileWidth / textures.pattern.width,
                            tileWidth / textures.pattern.width,
                        )
                        postTranslate(geometry.patternLeft(bounds, tileWidth), 0f)
                    },
                )
                lastBounds[0] = bounds
            }
            // Drawing through the native canvas lets the framework Paint with its BitmapShader be
            // used directly.
            drawContext.canvas.nativeCanvas.drawRect(
                0f,
                0f,
                size.width,
                size.height,
                decorativeBrush,
            )
        }
    }
}

/** Crops the transparent border of [source], keeping a 16px margin around visible pixels. */
fun trimSpacePatternPadding(source: Bitmap): Bitmap {
    // Left and top start past the far edges and right and bottom start at -1, so any visible pixel
    // pulls them inward.
    var left = source.width
    var top = source.height
    var right = -1
    var bottom = -1
    val pixels = IntArray(source.width)
    for (y in 0 until source.height) {
        // Reads one row at a time into a width-sized buffer instead of copying the whole bitmap.
        source.getPixels(pixels, 0, source.width, 0, y, source.width, 1)
        for (x in pixels.indices) {
            // A pixel counts as visible only if its alpha byte exceeds 8, so faint fringes are
            // treated as transparent.
            if ((pixels[x] ushr 24) > 8) {
                left = minOf(left, x)
                right = maxOf(right, x)
                top = minOf(top, y)
                bottom = maxOf(bottom, y)
            }
        }
    }
    // When no pixel passes the threshold, right stays -1 and the source comes back untouched.
    if (right < left) return source
    val crop = 16
    // With width 100 and visible columns 20 to 70, trimLeft is 4 and trimRight is 87, giving a
    // crop 83 px wide. The margin is clamped to the bitmap's edges.
    val trimLeft = (left - crop).coerceAtLeast(0)
    val trimTop = (top - crop).coerceAtLeast(0)
    val trimRight = (right + crop + 1).coerceAtMost(source.width)
    val trimBottom = (bottom + crop + 1).coerceAtMost(source.height)
    if (trimLeft == 0 && trimTop == 0 && trimRight == source.width && trimBottom == source.height) {
        return source
    }
    // After cropping, the source is recycled, so callers must switch to the returned bitmap and
    // not touch the original again.
    return Bitmap.createBitmap(
        source,
        trimLeft,
        trimTop,
        trimRight - trimLeft,
        trimBottom - trimTop,
    ).also { source.recycle() }
}

/** Text ink of the chat's paper, as the wallpapers tint their patterns. */
val chatInk: Color get() = AppAppearance.tokens.chat.incomingText

/**
 * The Custom wallpaper's mark in the picker: a framed sheet with a hill and a sun, in [ink] with
 * the sun in [accent], sized to the drawing area.
 */
fun DrawScope.drawWallpaperZsohGlyph(ink: Color, accent: Color) {
    // Stroke width and inset scale with the smaller side: 5% and 12%. On a 48 px square that gives
    // a 2.4 px stroke and a 5.76 px inset.
    val stroke = Stroke(size.minDimension * 0.05f, cap = StrokeCap.Round)
    val inset = size.minDimension * 0.12f
    drawRoundRect(ink, Offset(inset, inset), Size(size.width - 2 * inset, size.height - 2 * inset), CornerRadius(inset), style = stroke)
    drawPath(
        Path().apply {
            // The ridge starts and ends 1.6 insets from the bottom corners, inside the frame, and
            // peaks at 42% across and 48% down.
            moveTo(inset * 1.6f, size.height - inset * 1.6f)
            lineTo(size.width * 0.42f, size.height * 0.48f)
            lineTo(size.width * 0.6f, size.height * 0.66f)
            lineTo(size.width * 0.7f, size.height * 0.56f)
            lineTo(size.width - inset * 1.6f, size.height - inset * 1.6f)
        },
        ink,
        style = stroke,
    )
    // The sun is centred 68% across and 34% down, above the right slope, with a radius of 8% of
    // the smaller side.
    drawCircle(accent, size.minDimension * 0.08f, Offset(size.width * 0.68f, size.height * 0.34f))
}
