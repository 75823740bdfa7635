/*
 * Renders a video message as a film-strip card: a frame sized from the video's aspect ratio that
 * holds the poster, a play or progress indicator and a duration badge, followed by an optional
 * caption and status line. VideoFilmCard reads its layout constraints and asks fitVideoViewport
 * for the media size. It then wraps that size in gutters, which the filmPerforations modifier
 * paints with sprocket holes. A tap reaches onPlay only when the video is available, and a long
 * press goes to onLongClick when one is given. The perforation geometry is built in drawWithCache
 * and redrawn from those cached paths.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.fitVideoViewport
import kotlin.math.min

/**
 * Lays out the card inside its incoming constraints; the frame, the caption and the status share
 * one column whose width follows the fitted media width.
 */
@Composable
internal fun VideoFilmCard(
    ratio: Float,
    poster: Bitmap?,
    duration: Int,
    caption: String,
    available: Boolean,
    pending: Boolean,
    status: String?,
    onLongClick: (() -> Unit)? = null,
    onPlay: () -> Unit
) {
    BoxWithConstraints {
        // A ratio below 1 counts as portrait, so the strip runs vertically and the 12 dp gutters,
        // which hold the sprocket holes, move to the left and right sides.
        val vertical = ratio < 1f
        val horizontalGutter = if (vertical) 12.dp else 5.dp
        val verticalGutter = if (vertical) 5.dp else 12.dp
        // The width is capped at 340 dp before the gutters are removed. For example, a 400 dp
        // maxWidth in portrait passes 340 - 24 = 316 as the width budget and 320 as the limit.
        val availableWidth = minOf(maxWidth, 340.dp)
        val viewportLimit = if (vertical) 320.dp else 240.dp
        // The dp values are passed as plain floats, and the returned width and height are turned
        // back into dp below.
        val media = fitVideoViewport(
            (availableWidth - horizontalGutter * 2).value,
            viewportLimit.value,
            ratio
        )
        // The column is exactly the media width plus both side gutters, so the fillMaxWidth frame
        // box matches the strip.
        Column(
            modifier = Modifier
                .width(media.width.dp + horizontalGutter * 2)
                .testTag("video-clip-message"),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            val playDescription = uiText(
                R.string.media_feedback_play_video,
                "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438 \u0432\u0438\u0434\u0435\u043e"
            )
            val actionsLabel = uiText(
                R.string.video_message_actions,
                "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0441 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435\u043c"
            )
            // The lambda is keyed on available and onPlay so it is rebuilt when either changes.
            // The available check means a tap does nothing when the clickable is enabled only for
            // a long press.
            val play = remember(available, onPlay) {
                { if (available) onPlay() }
            }
            // The perforations and the click area cover the full box, gutters included, because
            // padding comes last and only insets the content.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(media.height.dp + verticalGutter * 2)
                    .filmPerforations(vertical)
                    .testTag("video-film-frame")
                    .combinedClickable(
                        enabled = available || onLongClick != null,
                        onClickLabel = playDescription,
                        role = Role.Button,
                        onLongClickLabel = actionsLabel,
                        onLongClick = onLongClick
                    ) { play() }
                    .padding(horizontal = horizontalGutter, vertical = verticalGutter)
            ) {
                // This box fills the area inside the gutters, and its dark background shows
                // wherever the poster is null.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFF121416)),
                    contentAlignment = Alignment.Center
                ) {
                    // Crop fills the viewport and trims the bitmap's edges when its aspect ratio
                    // differs from the viewport's.
                    poster?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // Availability takes precedence over pending; when neither is true, no centre
                    // indicator is drawn.
                    if (available) {
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .background(Color(0xE6202829), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            AnimatedPlaybackGlyph(
                                false,
                                VideoAccent,
                                uiText(
                                    R.string.media_feedback_play_video,
                                    "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438 \u0432\u0438\u0434\u0435\u043e"
                                )
                            )
                        }
                    } else if (pending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = VideoAccent,
                            strokeWidth = 2.dp
                        )
                    }
                    // This badge is declared last, so it sits above the poster and the indicator.
                    // The first padding offsets it from the corner and the second pads the text
                    // inside its background.
                    Text(
                        videoTime(duration),
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(6.dp)
                            .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(5.dp))
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Captions that are empty or only whitespace are not shown.
            if (caption.isNotBlank()) {
                Text(
                    caption,
                    Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // A non-null status is always shown, even when it is empty.
            status?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Draws a film-strip frame behind the content, with a row of sprocket holes
 * cut out along both long edges.
 */
private fun Modifier.filmPerforations(vertical: Boolean): Modifier {
    // Geometry and paths are computed in the cache block and reused by every draw until the size
    // changes.
    return drawWithCache {
        val bounds = Rect(Offset.Zero, size)
        val corner = 4.dp.toPx()
        val frameOutline = RoundRect(bounds, CornerRadius(corner))
        val framePath = Path().apply {
            // With the even-odd rule, each hole added to this path is subtracted from the frame
            // fill, so the content or the background shows through the sprocket holes.
            fillType = PathFillType.EvenOdd
            addRoundRect(frameOutline)
        }
        val holeOutlines = mutableListOf<RoundRect>()
        val edge = 12.dp.toPx()
        // len runs along the strip where the holes repeat, and cross runs across it between the
        // two rows.
        val len = if (vertical) size.height else size.width
        val cross = if (vertical) size.width else size.height
        // One hole for every 19 dp of length, with at least 2. A 240 dp strip gets 12 holes.
        val count = 19.dp.let { unit ->
            (len / unit.toPx()).toInt().coerceAtLeast(2)
        }
        // The length minus one edge width is split evenly, which leaves half an edge of margin at
        // each end. For 240 dp: (240 - 12) / 12 = 19 dp.
        val pitch = (len - edge) / count
        val holeThickness = 6.dp.toPx()
        // A hole is at most 9 dp long, or 60% of the pitch when holes are packed tighter. With a
        // 19 dp pitch, it is 9 dp.
        val holeLength = min(9.dp.toPx(), pitch * 0.6f)
        val holeCorner = 1.5.dp.toPx()
        repeat(count) { index ->
            val along = edge / 2 + pitch * (index + 0.5f)
            // The two rows are centred in the 12 dp gutters, 6 dp in from each long edge.
            listOf(edge / 2, cross - edge / 2).forEach { center ->
                val hole = if (vertical) RoundRect(
                    center - holeThickness / 2,
                    along - holeLength / 2,
                    center + holeThickness / 2,
                    along + holeLength / 2,
                    CornerRadius(holeCorner)
                ) else RoundRect(
                    along - holeLength / 2,
                    center - holeThickness / 2,
                    along + holeLength / 2,
                    center + holeThickness / 2,
                    CornerRadius(holeCorner)
                )
                holeOutlines += hole
                framePath.addRoundRect(hole)
            }
        }
        // This is a separate path without holes, so the border stroke traces only the outer
        // rounded rectangle.
        val outlinePath = Path().apply { addRoundRect(frameOutline) }
        val perforationPaths = holeOutlines.map { outline ->
            Path().apply { addRoundRect(outline) }
        }
        // With no start or end given, the gradient runs diagonally across the whole drawing area.
        val surface = Brush.linearGradient(
            colors = listOf(
                Color(0xFF705944),
                Color(0xFF171819),
                Color(0xFF353029),
                Color(0xFF171819),
                Color(0xFF7C6347)
            )
        )
        onDrawBehind {
            // The fill is drawn first so that the border and the hole strokes land on top of it.
            drawPath(framePath, surface)
            drawPath(
                path = outlinePath,
                color = Color(0xFFAC8B60).copy(alpha = 0.65f),
                style = Stroke(0.75.dp.toPx())
            )
            // Each hole gets a thin stroke of its own, outlining the cut-outs that the even-odd
            // fill leaves empty.
            perforationPaths.forEach { perforation ->
                drawPath(
                    path = perforation,
                    color = Color(0xFFB09A7B).copy(alpha = 0.65f),
                    style = Stroke(0.5.dp.toPx())
                )
            }
        }
    }
}
