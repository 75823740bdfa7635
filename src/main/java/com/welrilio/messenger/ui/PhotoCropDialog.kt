/*
 * Shows a full-screen photo crop editor in Compose. PhotoCropDialog loads a bitmap for a Photo and
 * passes it to PhotoCropSheet. PhotoCropSheet keeps the crop rectangle and chosen aspect preset in
 * saveable state keyed by draftId, and lays out a header, the CropFrame, ratio chips, a pixel-size
 * readout, reset and apply. CropFrame draws the crop over the image as fractions of the frame's
 * size, and turns drags and accessibility actions into new PhotoCrop values that it sends back
 * through onChange. The result leaves the sheet only through onApply when the user confirms.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.CropCorner
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoCrop
import kotlin.math.roundToInt

/**
 * Saves the four edges as a list in left, top, right, bottom order, and restore must read them
 * back in that order. Each value is read through Number, so restore still works if the saved
 * floats come back as another numeric type.
 */
private val CropSaver = listSaver<PhotoCrop, Any>(
    save = { listOf(it.left, it.top, it.right, it.bottom) },
    restore = {
        PhotoCrop(
            (it[0] as Number).toFloat(),
            (it[1] as Number).toFloat(),
            (it[2] as Number).toFloat(),
            (it[3] as Number).toFloat()
        )
    }
)

/**
 * Pairs each chip label with a width-to-height ratio; null means a free crop. Index 0 is the
 * default and the value reset returns to, and ratioIndex is saved as a position in this list, so
 * changing the order changes what a restored index selects.
 */
private val CropRatios = listOf(
    uiText(R.string.copy_e12e9dbb8eef, "Свободно") to null,
    "1:1" to 1f, "3:4" to 3f / 4f, "4:3" to 4f / 3f, "16:9" to 16f / 9f
)

/** Диалоговая обёртка над [PhotoCropSheet]. */
@Composable
fun PhotoCropDialog(photo: Photo, onClose: () -> Unit, onApply: (PhotoCrop) -> Unit) {
    // The bitmap can be null, so its size falls back to the photo's recorded dimensions and the
    // sheet can size its layout before the image is available.
    val bitmap = photoBitmap(photo, maximum = 1536)
    PhotoCropSheet(
        bitmap = bitmap,
        imageWidth = bitmap?.width ?: photo.width,
        imageHeight = bitmap?.height ?: photo.height,
        draftId = photo.id,
        onClose = onClose,
        onApply = onApply
    )
}

/**
 * Crop editor; the source bitmap and its dimensions are provided by the caller.
 */
@Composable
fun PhotoCropSheet(
    bitmap: Bitmap?,
    imageWidth: Int,
    imageHeight: Int,
    draftId: String,
    onClose: () -> Unit,
    onApply: (PhotoCrop) -> Unit
) {
    // Keying on draftId means a different draft starts again from PhotoCrop.Full, while the same
    // draft keeps its crop across recreation through CropSaver.
    var crop by rememberSaveable(draftId, stateSaver = CropSaver) { mutableStateOf(PhotoCrop.Full) }
    var ratioIndex by rememberSaveable(draftId) { mutableIntStateOf(0) }
    // Clamping the height to at least 1 avoids dividing by zero; a 4000×3000 image gives 1.333.
    val sourceAspect = imageWidth.toFloat() / imageHeight.coerceAtLeast(1)
    // Divides the preset by the image aspect, so the ratio applies to fractions of the image
    // rather than to pixels. For a 4000×3000 image, 1:1 becomes 0.75, and a crop 0.75 wide and 1
    // tall covers 3000×3000 pixels.
    val ratio = CropRatios[ratioIndex].second?.div(sourceAspect)

    NumberDialog(onClose) {
        NumberDesign {
            Column(
                Modifier.fillMaxSize().background(numberBackground).safeDrawingPadding().testTag("photo-crop-sheet")
            ) {
                Surface(color = numberPaper, contentColor = numberInk) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(ShumIcons.Crop, null, Modifier.size(27.dp))
                        Text(
                            uiText(R.string.copy_2036f2ee7629, "Кадрирование"),
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        IconButton(
                            onClick = onClose,
                            modifier = Modifier
                                .size(48.dp)
                                .testTag("cancel-photo-crop")
                        ) {
                            ShumIcon(ShumIcons.circleClose, null)
                        }
                    }
                }
                Text(
                    uiText(R.string.copy_b31d42da9c0c, "Тяни за углы или передвинь рамку"),
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = numberInk,
                    style = MaterialTheme.typography.bodyMedium
                )
                // `weight` gives the image the space left between the toolbars
                BoxWithConstraints(
                    Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Fits the image aspect into the space left over. For a 360×400 dp box and
                    // aspect 1.333, min(360, 533) gives 360×270 dp. The frame then has exactly the
                    // image's proportions, so CropFrame's fractions line up with the picture.
                    val displayWidth = minOf(maxWidth, maxHeight * sourceAspect)
                    val displayHeight = displayWidth / sourceAspect
                    // A progress bar stands in while there is no bitmap; the chips and the apply
                    // button stay disabled until one arrives.
                    if (bitmap == null) {
                        SignalTapeProgress(Modifier.width(120.dp))
                    } else {
                        CropFrame(bitmap, crop, { crop = it }, ratio, Modifier.size(displayWidth, displayHeight))
                    }
                }
                Surface(color = numberPaper, contentColor = numberInk) {
                    Column(
                        Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Choosing a chip throws away any manual adjustment: a fixed ratio
                            // replaces the crop with a centred one of that shape, and the free
                            // chip restores the full image.
                            itemsIndexed(CropRatios) { index, item ->
                                FilterChip(
                                    selected = ratioIndex == index,
                                    onClick = {
                                        ratioIndex = index
                                        val nextRatio = item.second?.div(sourceAspect)
                                        crop = nextRatio?.let { PhotoCrop.centered(1f, it) } ?: PhotoCrop.Full
                                    },
                                    label = { Text(item.first) },
                                    modifier = Modifier.heightIn(min = 48.dp),
                                    enabled = bitmap != null
                                )
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The readout converts the normalised crop using imageWidth and
                            // imageHeight as passed in, so it is in that image's pixels.
                            val size = crop.pixels(imageWidth, imageHeight)
                            Text(
                                "${size.width} × ${size.height}",
                                Modifier.weight(1f),
                                color = SettingsMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Resets both the rectangle and the preset, so no ratio lock remains
                            // on the full-image crop.
                            TextButton(
                                onClick = {
                                    crop = PhotoCrop.Full
                                    ratioIndex = 0
                                },
                                modifier = Modifier.testTag("reset-photo-crop")
                            ) { Text(uiText(R.string.copy_518df7729fed, "Сброс")) }
                        }
                        // Sends the current crop as it is; this button is the only way the result
                        // leaves the sheet.
                        ShumButton(uiText(R.string.copy_ef05d57959cf, "Готово"), { onApply(crop) }, ShumIcons.Crop, bitmap != null, testTag = "apply-photo-crop")
                    }
                }
            }
        }
    }
}

/**
 * Expects the modifier to give it the image's exact aspect, because every crop fraction is
 * multiplied by this box's own size.
 */
@Composable
private fun CropFrame(
    bitmap: Bitmap,
    crop: PhotoCrop,
    onChange: (PhotoCrop) -> Unit,
    ratio: Float?,
    modifier: Modifier
) {
    // the gesture handler and accessibility actions outlive a single composition,
    // so they read the latest crop/onChange through these states
    val currentCrop by rememberUpdatedState(crop)
    val currentOnChange by rememberUpdatedState(onChange)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Fit fills the whole box because the box already has the bitmap's proportions, so overlay
        // coordinates match image coordinates.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        Canvas(
            Modifier
                .fillMaxSize()
                .testTag("photo-crop-frame")
                .semantics(mergeDescendants = false) {
                    // Reads crop from this composition, and percentages are rounded, so a width of
                    // 0.456 is announced as 46.
                    contentDescription = uiText(R.string.copy_f7277eae30d0, "Область кадрирования: {0} процентов ширины, {1} процентов высоты", (crop.width * 100).roundToInt(), (crop.height * 100).roundToInt())
                    // Each move action shifts the crop by 5% of the image along one axis and
                    // reports the action as handled.
                    customActions = listOf(
                        CustomAccessibilityAction(uiText(R.string.copy_7434b2e81bf3, "Сдвинуть влево")) { currentOnChange(currentCrop.moved(-.05f, 0f)); true },
                        CustomAccessibilityAction(uiText(R.string.copy_63a2484f1c49, "Сдвинуть вправо")) { currentOnChange(currentCrop.moved(.05f, 0f)); true },
                        CustomAccessibilityAction(uiText(R.string.copy_0167aff4fb37, "Сдвинуть вверх")) { currentOnChange(currentCrop.moved(0f, -.05f)); true },
                        CustomAccessibilityAction(uiText(R.string.copy_4048ab23de7f, "Сдвинуть вниз")) { currentOnChange(currentCrop.moved(0f, .05f)); true },
                        CustomAccessibilityAction(uiText(R.string.copy_96e782b57239, "Уменьшить рамку")) {
                            // Shrinks about the centre by moving each edge in by 5% of the current
                            // side, so a side of 0.5 becomes 0.45. Scaling both sides by the same
                            // factor keeps any ratio lock. The action stops at 0.1 and returns
                            // false, so the accessibility service learns that nothing changed.
                            val current = currentCrop
                            if (current.width > .1f && current.height > .1f) {
                                currentOnChange(
                                    PhotoCrop(
                                        current.left + current.width * .05f,
                                        current.top + current.height * .05f,
                                        current.right - current.width * .05f,
                                        current.bottom - current.height * .05f
                                    )
                                )
                                true
                            } else false
                        }
                    )
                }
                .pointerInput(ratio) {
                    // These locals live as long as the gesture coroutine, which pointerInput
                    // restarts whenever ratio changes, so the lambdas below always see the current
                    // ratio. start holds the crop from the beginning of the drag, and drag is the
                    // total movement since then.
                    var start = currentCrop
                    var drag = Offset.Zero
                    var activeCorner: CropCorner? = null
                    var insideFrame = false
                    // radius around a corner that grabs it
                    val grabRadius = 28.dp.toPx()
                    // At drag start, the corner nearest the finger is grabbed only if it lies
                    // within grabRadius. Otherwise a touch inside the frame moves the whole frame,
                    // and a touch outside it is ignored. Each move applies the total drag to the
                    // snapshot taken at the start, not to the latest crop, so limits applied along
                    // the way do not build up. The minimum side of 48 dp becomes a fraction: at
                    // density 3 on a 1080 px frame that is 144/1080 ≈ 0.133, capped at 1 for tiny
                    // frames.
                    detectDragGestures(
                        onDragStart = { pointer ->
                            start = currentCrop
                            drag = Offset.Zero
                            // hit test in pixels
                            val current = start
                            val width = size.width.toFloat()
                            val height = size.height.toFloat()
                            fun cornerPx(corner: CropCorner) = Offset(
                                if (corner.left) current.left * width else current.right * width,
                                if (corner.top) current.top * height else current.bottom * height
                            )
                            val nearest = CropCorner.entries.minBy { (pointer - cornerPx(it)).getDistance() }
                            activeCorner = nearest.takeIf { (pointer - cornerPx(it)).getDistance() <= grabRadius }
                            // a touch anywhere inside the frame moves the whole frame
                            val nx = pointer.x / width
                            val ny = pointer.y / height
                            insideFrame = activeCorner != null ||
                                (nx >= current.left && nx <= current.right && ny >= current.top && ny <= current.bottom)
                        },
                        onDrag = { change, amount ->
                            if (!insideFrame || size.width <= 0 || size.height <= 0) return@detectDragGestures
                            change.consume()
                            drag += amount
                            val dx = drag.x / size.width
                            val dy = drag.y / size.height
                            val corner = activeCorner
                            // minimum side: not lower than the touch area, not more than the whole image
                            val minWidth = (48.dp.toPx() / size.width).coerceAtMost(1f)
                            val minHeight = (48.dp.toPx() / size.height).coerceAtMost(1f)
                            currentOnChange(
                                corner?.let { start.resized(it, dx, dy, minWidth, minHeight, ratio) }
                                    ?: start.moved(dx, dy)
                            )
                        }
                    )
                }
        ) {
            // Turns the fractional edges into canvas pixels for drawing.
            val left = crop.left * size.width
            val right = crop.right * size.width
            val top = crop.top * size.height
            val bottom = crop.bottom * size.height
            val shade = Color.Black.copy(alpha = .58f)
            // The shaded areas are a full-width band above and below the crop plus left and right
            // strips covering only the crop's rows. The four rectangles never overlap, so the
            // shade is not darkened twice anywhere.
            drawRect(shade, Offset.Zero, Size(size.width, top))
            drawRect(shade, Offset(0f, bottom), Size(size.width, size.height - bottom))
            drawRect(shade, Offset(0f, top), Size(left, bottom - top))
            drawRect(shade, Offset(right, top), Size(size.width - right, bottom - top))
            // Draws the lines at one third and two thirds of the crop, which makes a
            // rule-of-thirds grid inside the frame.
            for (index in 1..2) {
                val x = left + (right - left) * index / 3
                drawLine(Color.White.copy(alpha = .55f), Offset(x, top), Offset(x, bottom), strokeWidth = 1.dp.toPx())
                val y = top + (bottom - top) * index / 3
                drawLine(Color.White.copy(alpha = .55f), Offset(left, y), Offset(right, y), strokeWidth = 1.dp.toPx())
            }
            // dark halo + white engraving — the borders are visible on any background, including white.
            drawRect(Color.Black.copy(alpha = .55f), Offset(left, top), Size(right - left, bottom - top), style = Stroke(4.dp.toPx()))
            // The 2 dp white stroke sits on the same edge as the 4 dp dark one, leaving 1 dp of
            // dark showing on each side of it.
            drawRect(Color.White, Offset(left, top), Size(right - left, bottom - top), style = Stroke(2.dp.toPx()))
            for (corner in CropCorner.entries) {
                val x = if (corner.left) left else right
                val y = if (corner.top) top else bottom
                // Each corner mark is 18 dp long but no more than a third of either side, so marks
                // on a small frame do not meet; a 45 px wide frame gives 15 px.
                val length = 18.dp.toPx().coerceAtMost((right - left) / 3).coerceAtMost((bottom - top) / 3)
                // The sign is chosen so each mark points inward along the crop's edges from its
                // corner.
                drawLine(Color.White, Offset(x, y), Offset(x + if (corner.left) length else -length, y), strokeWidth = 5.dp.toPx())
                drawLine(Color.White, Offset(x, y), Offset(x, y + if (corner.top) length else -length), strokeWidth = 5.dp.toPx())
            }
        }
    }
}
