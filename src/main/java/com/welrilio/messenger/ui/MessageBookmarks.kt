/*
 * Shows a conversation's bookmarked messages as a small counter tab that opens a popup list, and
 * draws the pencil artwork and animated pencil underline used with it. rememberMessageBookmarks
 * creates one state object per owner and conversation and reloads it whenever the message list
 * changes. MessageBookmarkRail drives the tab, the popup and its enter and exit animation from a
 * single MutableTransitionState. Separately, rememberPencilProgress produces a value running from
 * 0 to 2, and pencilUnderline turns it into an underline that is written line by line, then faded,
 * with drawPencil placing a rotated pencil at the stroke's tip.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.photoPreview
import kotlinx.coroutines.delay

/**
 * key(owner, conversation) discards both the coroutine scope and the state when either argument
 * changes, so a state never carries over to another conversation. The state is given the
 * application context, not the context passed in.
 */
@Composable
internal fun rememberMessageBookmarks(
    context: Context,
    owner: String,
    conversation: String,
    revision: List<Message>
): MessageBookmarksState =
    key(owner, conversation) {
        val scope = rememberCoroutineScope()
        val state = remember {
            MessageBookmarksState(context.applicationContext, owner, conversation, scope)
        }
        // The effect restarts whenever revision differs by equality from its previous value, and
        // also runs once when each keyed state is first composed.
        LaunchedEffect(revision) { state.reload() }
        state
    }

@Composable
internal fun MessageBookmarkRail(
    state: MessageBookmarksState,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // targetState holds the requested visibility and currentState where the animation actually is;
    // remembering it per state makes a new conversation start collapsed.
    var expanded = remember(state) { MutableTransitionState(false) }
    // Keyed on the emptiness flag, so it runs on first composition and on each change between
    // empty and non-empty, closing the popup when the last bookmark goes.
    LaunchedEffect(state.messages.isEmpty()) {
        if (state.messages.isEmpty()) expanded.targetState = false
    }
    // Checking currentState as well lets an exit animation that is already running finish before
    // the rail leaves composition.
    if (state.messages.isEmpty() && !expanded.currentState) return
    val surface = MaterialTheme.colorScheme.surfaceContainerHigh
    val ink = MaterialTheme.colorScheme.onSurface
    val pencil = MaterialTheme.colorScheme.primary
    // The same title is used in the tab's content description and in the popup heading.
    val title = uiText(R.string.copy_28a3e0bcf0df, "На карандаше")
    Box(
        modifier = modifier.testTag("message-bookmark-rail"),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier.width(48.dp).testTag("bookmark-counter"),
            shape = RoundedCornerShape(topStart = 7.dp, bottomStart = 13.dp),
            color = surface,
            shadowElevation = 4.dp
        ) {
            Column(
                modifier = Modifier
                    .clickable { expanded.targetState = true }
                    .semantics { contentDescription = "$title · ${state.messages.size}" }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PencilBookmarkIcon(Modifier.size(27.dp), pencil)
                Text(state.messages.size.toString(), color = pencil, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The popup stays composed while a show is requested or the animation is still visible.
        // That way it exists before the enter starts and is removed only after the exit completes.
        if (expanded.currentState || expanded.targetState) Popup(
            alignment = Alignment.TopEnd,
            properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true),
            onDismissRequest = { expanded.targetState = false }
        ) {
            AnimatedVisibility(
                visibleState = expanded,
                enter = fadeIn(tween(160)) + expandHorizontally(tween(200), Alignment.End),
                exit = fadeOut(tween(120)) + shrinkHorizontally(tween(160), Alignment.End)
            ) {
            Surface(
                modifier = Modifier.widthIn(max = 280.dp).testTag("bookmark-previews"),
                shape = RoundedCornerShape(topStart = 10.dp, bottomStart = 14.dp),
                color = surface,
                shadowElevation = 8.dp
            ) {
                // The list is 280dp wide and at most 420dp tall, and longer lists scroll inside
                // it.
                Column(
                    Modifier.width(280.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(8.dp)
                ) {
                    Row(
                        Modifier.padding(start = 6.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PencilBookmarkIcon(Modifier.size(27.dp), pencil)
                        Text("$title · ${state.messages.size}", color = pencil, style = MaterialTheme.typography.labelLarge)
                    }
                    state.messages.forEach { message ->
                        key(message.clientId) {
                            val preview = expressionPreview(photoPreview(message.body))
                            Row(Modifier.fillMaxWidth().testTag("bookmark-paper-${message.clientId}"), verticalAlignment = Alignment.CenterVertically) {
                                ExpressionText(
                                    text = preview,
                                    modifier = Modifier
                                        .weight(1f)
                                        .clickable {
                                            // The popup starts closing before onOpen is called
                                            // with the message's clientId.
                                            expanded.targetState = false
                                            onOpen(message.clientId)
                                        }
                                        .testTag("message-bookmark-${message.clientId}")
                                        .padding(horizontal = 8.dp, vertical = 12.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = ink,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Cross button that removes this message from the bookmarks.
                                IconButton(
                                    onClick = { state.save(message.clientId, false) },
                                    enabled = !state.busy,
                                    modifier = Modifier.size(44.dp).testTag("remove-bookmark-${message.clientId}").semantics {
                                        contentDescription = uiText(R.string.copy_e11792b34d80, "Убрать закладку")
                                    }
                                ) {
                                    // The cross is two diagonals inset 2px from the corners of a
                                    // 14dp canvas.
                                    Canvas(Modifier.size(14.dp)) {
                                        drawLine(ink, Offset(2f, 2f), Offset(size.width - 2f, size.height - 2f), 1.5.dp.toPx(), StrokeCap.Round)
                                        drawLine(ink, Offset(size.width - 2f, 2f), Offset(2f, size.height - 2f), 1.5.dp.toPx(), StrokeCap.Round)
                                    }
                                }
                            }
                            HorizontalDivider(color = pencil.copy(alpha = 0.18f))
                        }
                    }
                }
            }
            }
        }
    }
}

/**
 * Coordinates are fractions of the canvas, so the icon scales with the modifier. The ribbon spans
 * 53% to 91% of the width, with a notch rising to 72% of the height at x = 72%. The pencil tip
 * sits at (16%, 84%) and the pencil is 76% of the height long.
 */
@Composable
fun PencilBookmarkIcon(modifier: Modifier = Modifier.size(24.dp), color: Color = MaterialTheme.colorScheme.primary) {
    Canvas(modifier) {
        val strokeWidth = 1.dp.toPx()
        val folded = Path().apply {
            moveTo(size.width * 0.53f, size.height * 0.12f)
            lineTo(size.width * 0.91f, size.height * 0.12f)
            lineTo(size.width * 0.91f, size.height * 0.89f)
            lineTo(size.width * 0.72f, size.height * 0.72f)
            lineTo(size.width * 0.53f, size.height * 0.89f)
            close()
        }
        // The translucent fill is drawn first so the 80%-alpha outline stays on top of it.
        drawPath(folded, color.copy(alpha = 0.16f))
        drawPath(folded, color.copy(alpha = 0.8f), style = Stroke(strokeWidth))
        drawPencil(Offset(size.width * 0.16f, size.height * 0.84f), size.height * 0.76f, color, 1f)
    }
}

/**
 * The Animatable is remembered once, so a new token cancels the running effect and snaps back to
 * 0. Token 0 leaves the value at 0, which pencilUnderline treats as not drawn. Otherwise the
 * sequence takes 1200 ms in total and ends at 2, which is also not drawn.
 */
@Composable
fun rememberPencilProgress(token: Int): State<Float> {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(token) {
        progress.snapTo(0f)
        if (token == 0) return@LaunchedEffect
        // Write over 580 ms, rest for 380 ms, then erase as progress moves 1-2.
        progress.animateTo(1f, tween(580, easing = LinearEasing))
        delay(380)
        progress.animateTo(2f, tween(240))
    }
    return progress.asState()
}

/**
 * The content is drawn first, so the underline lies over the text. progress is a lambda read
 * inside the draw block, so the state is read only while drawing.
 */
fun Modifier.pencilUnderline(
    geometry: PencilTextGeometry,
    progress: () -> Float,
    ink: Color
): Modifier = drawWithContent {
    drawContent()
    val value = progress()
    // Values of 0 (idle or just restarted) and 2 (finished) draw nothing.
    if (value <= 0f || value >= 2f) return@drawWithContent
    // Alpha stays 1 while writing and falls linearly from 1 to 0 as the value goes from 1 to 2; a
    // value of 1.5 gives 0.5.
    val underlineAlpha = (2f - value).coerceIn(0f, 1f)
    val writeProgress = value.coerceAtMost(1f)
    val layout = geometry.layout
    // Line positions from the layout are shifted by geometry.origin minus geometry.bubbleOrigin.
    val local = geometry.origin - geometry.bubbleOrigin
    // Without a layout, one line is drawn across the area, inset 12dp on each side and 6dp above
    // the bottom.
    val lineCount = layout?.lineCount ?: 1
    var finalTip: Offset? = null
    for (line in 0 until lineCount) {
        val lineWrite = (writeProgress * lineCount - line).coerceIn(0f, 1f)
        if (lineWrite <= 0f) break
        val left = if (layout != null) local.x + layout.getLineLeft(line) else 12.dp.toPx()
        val right = if (layout != null) local.x + layout.getLineRight(line) else size.width - 12.dp.toPx()
        // Lines with no width, such as empty ones, are skipped, but the lines after them are still
        // drawn.
        if (right <= left) continue
        // The stroke sits 3dp below each line's baseline.
        val y = if (layout != null) local.y + layout.getLineBaseline(line) + 3.dp.toPx() else size.height - 6.dp.toPx()
        val tipX = left + (right - left) * lineWrite
        // Slightly bowed stroke from the line start to the pencil tip, with a faint line beneath it.
        val path = Path().apply {
            moveTo(left, y)
            // The control point is 1dp below the midpoint and the end 0.5dp above y, which lifts
            // the stroke slightly toward the tip.
            quadraticBezierTo((left + tipX) / 2f, y + 1.dp.toPx(), tipX, y - 0.5.dp.toPx())
        }
        drawPath(path, ink.copy(alpha = underlineAlpha * 0.76f), style = Stroke(1.4.dp.toPx(), cap = StrokeCap.Round))
        drawLine(
            ink.copy(alpha = underlineAlpha * 0.18f),
            Offset(left, y + 1.8.dp.toPx()),
            Offset(tipX, y + 1.dp.toPx()),
            0.6.dp.toPx()
        )
        // After the loop, this holds the tip of the last line drawn, so the pencil follows the
        // stroke being written.
        finalTip = Offset(tipX, y)
    }
    // The pencil is 32dp long and fades together with the underline.
    finalTip?.let { drawPencil(it, 32.dp.toPx(), ink, underlineAlpha) }
}

private fun DrawScope.drawPencil(tip: Offset, length: Float, ink: Color, alpha: Float) {
    // Drawn in local space: origin at the tip, pencil pointing up, rotated 36° around the tip.
    val previousSize = drawContext.size
    // Saving before the transform lets the restore undo both the translation and the rotation.
    drawContext.canvas.save()
    // The restore runs in finally, so the transform is undone even if a draw call throws.
    try {
        drawContext.transform.apply {
            translate(tip.x, tip.y)
            rotate(36f, Offset.Zero)
        }
        // In local space every shape lies at negative y, up to -length. For shapes centred on the
        // axis, the body is halfWidth wide in total, so a 32dp pencil is about 5.4dp wide.
        val halfWidth = length * 0.17f
        val shaft = Path().apply {
            moveTo(0f, 0f)
            lineTo(-halfWidth / 2f, -length * 0.20f)
            lineTo(halfWidth / 2f, -length * 0.20f)
            close()
        }
        // The wood cone reaches from the tip to 0.20 of the length. The ink-coloured point drawn
        // over it covers the first 0.08.
        drawPath(shaft, Color(0xFFE4C692).copy(alpha = alpha))
        drawPath(
            Path().apply {
                moveTo(0f, 0f)
                lineTo(-halfWidth * 0.19f, -length * 0.08f)
                lineTo(halfWidth * 0.19f, -length * 0.08f)
                close()
            },
            ink.copy(alpha = alpha)
        )
        // The body runs from -0.88 to -0.20 of the length, with a three-colour gradient across its
        // width.
        drawRect(
            Brush.horizontalGradient(
                listOf(Color(0xFFDC9C35), Color(0xFFFFD77C), Color(0xFFBB7823)),
                -halfWidth / 2f,
                halfWidth / 2f
            ),
            Offset(-halfWidth / 2f, -length * 0.88f),
            Size(halfWidth, length * 0.68f),
            alpha
        )
        // A faint line runs along the body, offset 18% of halfWidth from the centre.
        drawLine(
            ink.copy(alpha = alpha * 0.35f),
            Offset(halfWidth * 0.18f, -length * 0.85f),
            Offset(halfWidth * 0.18f, -length * 0.23f),
            0.6.dp.toPx()
        )
        // The cap covers -1.0 to -0.88 of the length. The band drawn next covers -0.89 to -0.82,
        // so it overlaps the cap by 0.01 and the body by 0.06, and it paints over both.
        drawRoundRect(Color(0xFFCC8583).copy(alpha = alpha), Offset(-halfWidth / 2f, -length), Size(halfWidth, length * 0.12f), CornerRadius(halfWidth * 0.25f))
        drawRect(Color(0xFFB5B5AD).copy(alpha = alpha), Offset(-halfWidth / 2f, -length * 0.89f), Size(halfWidth, length * 0.07f))
    } finally {
        drawContext.canvas.restore()
        // The size read before the transform is written back after the restore, so the caller's
        // scope keeps the same size.
        drawContext.size = previousSize
    }
}
