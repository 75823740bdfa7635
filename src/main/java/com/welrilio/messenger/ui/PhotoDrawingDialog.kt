/*
 * Shows a full-screen dialog for drawing freehand strokes over a photo and hands the finished
 * stroke list to onApply. The strokes, the chosen color and the line width live in a
 * PhotoDrawingState. The palette, slider, undo and clear controls write to it, and the canvas
 * reads it when it redraws. Two pointer handlers, one for drags and one for taps, share those same
 * state objects and append strokes to them. Points are stored as fractions of the canvas size and
 * widths as fractions of its shorter side, so a drawing stays aligned with the photo at any
 * on-screen size.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoPoint
import com.welrilio.messenger.media.PhotoStroke

/**
 * The default state is remembered per photo.id, so opening the dialog for another photo starts
 * empty unless the caller passes its own state.
 */
@Composable
fun PhotoDrawingDialog(
    photo: Photo,
    onClose: () -> Unit,
    onApply: (List<PhotoStroke>) -> Unit,
    state: PhotoDrawingState = remember(photo.id) { PhotoDrawingState() },
) {
    // The bitmap may be null; then the photo's own dimensions set the aspect ratio, nothing is
    // shown under the strokes, and the apply button stays disabled.
    val bitmap = photoBitmap(photo, 2048)
    val strokes = state.strokes
    val color = state.color
    val width = state.width
    // usePlatformDefaultWidth = false lets the content span the full screen width instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NumberDesign {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFF111310))
                    .safeDrawingPadding()
                    .padding(12.dp),
                Arrangement.Top,
                Alignment.Start,
            ) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp, 22.dp, 17.dp, 20.dp),
                    color = numberPaper,
                    contentColor = numberInk,
                    border = BorderStroke(1.5.dp, numberInk),
                ) {
                    FlowRow(
                        Modifier.padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The close icon is an X made of two round-capped diagonals running from
                        // 22% to 78% of the side, which on the 18 dp square is about 4 to 14 dp.
                        ShumSettingsButton(
                            text = {
                                Canvas(Modifier.size(18.dp)) {
                                    val s = size.minDimension
                                    drawLine(
                                        numberInk,
                                        Offset(s * .22f, s * .22f),
                                        Offset(s * .78f, s * .78f),
                                        2.5f,
                                        StrokeCap.Round,
                                    )
                                    drawLine(
                                        numberInk,
                                        Offset(s * .78f, s * .22f),
                                        Offset(s * .22f, s * .78f),
                                        2.5f,
                                        StrokeCap.Round,
                                    )
                                }
                            },
                            secondary = true,
                            onClick = onClose,
                        )
                        // Apply passes the current stroke list unchanged and is enabled only while
                        // a bitmap is available and at least one stroke exists.
                        ShumSettingsButton(
                            text = {
                                Text(uiText(R.string.copy_1209416865, "Готово"))
                            },
                            modifier = Modifier.testTag("apply-photo-drawing"),
                            enabled = bitmap != null && strokes.value.isNotEmpty(),
                            onClick = { onApply(strokes.value) },
                        )
                    }
                }
                // Takes the height left between the two toolbars and fits a drawing area with the
                // photo's aspect ratio inside it.
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Falls back to the photo's stored width and height when the bitmap is null;
                    // for example, 4000 by 3000 gives a ratio of 1.333.
                    val ratio = (bitmap?.width ?: photo.width).toFloat() /
                        (bitmap?.height ?: photo.height)
                    // Uses the smaller of the available width and the width the full height would
                    // allow. With 360 by 600 dp available, 600 × 1.333 = 800, so the width is 360
                    // dp and the height is 360 / 1.333 = 270 dp.
                    val drawingWidth = minOf(maxWidth, maxHeight * ratio)
                    val drawingHeight = drawingWidth / ratio
                    Box(
                        Modifier
                            .size(drawingWidth, drawingHeight)
                            .testTag("photo-drawing-canvas"),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The box already has the image's ratio, so ContentScale.Fit fills it
                        // without gaps, and normalized stroke coordinates map onto the same area
                        // as the image.
                        if (bitmap != null) {
                            Image(
                                bitmap.asImageBitmap(),
                                uiText(R.string.copy_27b40126cd3e, "Рисование на фото"),
                                Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        // The handlers are remembered against the state holders rather than their
                        // values, and they read the current color and width each time a stroke
                        // starts.
                        val drag = remember(strokes, color, width) {
                            PhotoDrawingDragHandler(strokes, color, width)
                        }
                        val tap = remember(strokes, color, width) {
                            PhotoDrawingTapHandler(strokes, color, width)
                        }
                        // Drag detection restarts when the color, width or drawing size changes,
                        // and tap detection restarts when the color or width changes. The draw
                        // block reads strokes.value, so every stroke change redraws the canvas.
                        Canvas(
                            Modifier
                                .fillMaxSize()
                                .pointerInput(color.value, width.floatValue, drawingWidth, drawingHeight, block = drag)
                                .pointerInput(color.value, width.floatValue, tap),
                        ) {
                            // Points are stored relative to the canvas size.
                            fun PhotoPoint.location() = Offset(x * size.width, y * size.height)

                            // The stroke width scales with the shorter canvas side: a width of
                            // 0.01 on a 400 by 300 px canvas draws 3 px.
                            strokes.value.forEach { stroke ->
                                val pixelWidth = stroke.width * minOf(size.width, size.height)
                                // A one-point stroke gets no segments from zipWithNext, so it is
                                // drawn as a dot whose diameter equals the line width. A stroke of
                                // n points becomes n − 1 round-capped segments.
                                if (stroke.points.size == 1) drawCircle(
                                    Color(stroke.color),
                                    radius = pixelWidth / 2f,
                                    center = stroke.points.first().location(),
                                )
                                stroke.points.zipWithNext().forEach { (start, end) ->
                                    drawLine(
                                        Color(stroke.color),
                                        start.location(),
                                        end.location(),
                                        pixelWidth,
                                        StrokeCap.Round,
                                    )
                                }
                            }
                        }
                    }
                }
                // The bottom toolbar holds the palette, the width slider, and the undo and clear
                // buttons.
                Surface(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    shape = RoundedCornerShape(18.dp, 22.dp, 17.dp, 20.dp),
                    color = numberPaper,
                    contentColor = numberInk,
                    border = BorderStroke(1.5.dp, numberInk),
                ) {
                    Column(
                        Modifier.padding(8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        FlowRow(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                        ) {
                            // Picking a swatch sets the shared color for strokes started
                            // afterwards; existing strokes keep the ARGB value stored in them. The
                            // swatch equal to the current color gets a 3 dp ink border.
                            listOf(
                                Color(0xFFF04432) to uiText(R.string.copy_21b4d916f326, "Красный"),
                                Color(0xFFFFD33D) to uiText(R.string.copy_faf8c4a14f74, "Жёлтый"),
                                Color(0xFF35C89B) to uiText(R.string.copy_a4bb19e1436f, "Зелёный"),
                                Color(0xFF599BFF) to uiText(R.string.copy_66d12fb99282, "Синий"),
                                Color.White to uiText(R.string.copy_a024a93d4e0c, "Белый"),
                                Color.Black to uiText(R.string.copy_1ca9b6b05dfc, "Чёрный"),
                            ).forEach { (value, label) ->
                                val selected = value == color.value
                                // The padding comes before the background, border and clickable,
                                // so the visible and clickable circle is 32 dp inside the 44 dp
                                // slot.
                                Box(
                                    Modifier
                                        .size(44.dp)
                                        .padding(6.dp)
                                        .background(value, CircleShape)
                                        .border(
                                            if (selected) 3.dp else 1.dp,
                                            if (selected) numberInk else Color.Gray,
                                            CircleShape,
                                        )
                                        .semantics { contentDescription = label }
                                        .clickable { color.value = value },
                                )
                            }
                        }
                        // The width is a fraction of the canvas's shorter side, from 0.004 to
                        // 0.035, which is 4 to 35 px on a 1000 px side. It affects only new
                        // strokes.
                        Slider(
                            width.floatValue,
                            { width.floatValue = it },
                            Modifier.semantics {
                                contentDescription = uiText(R.string.copy_ecd5a3a6f46e, "Толщина линии")
                            },
                            valueRange = 0.004f..0.035f,
                        )
                        FlowRow(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Undo drops the most recent stroke, whether it came from a tap or a
                            // drag. Undo and clear are both disabled while the list is empty.
                            ShumSettingsButton(
                                text = { Text(uiText(R.string.copy_232127938, "Назад")) },
                                modifier = Modifier.testTag("undo-photo-stroke"),
                                enabled = strokes.value.isNotEmpty(),
                                secondary = true,
                                onClick = { strokes.value = strokes.value.dropLast(1) },
                            )
                            ShumSettingsButton(
                                text = { Text(uiText(R.string.copy_825719797, "Очистить")) },
                                enabled = strokes.value.isNotEmpty(),
                                secondary = true,
                                onClick = { strokes.value = emptyList() },
                            )
                        }
                    }
                }
            }
        }
    }
}
