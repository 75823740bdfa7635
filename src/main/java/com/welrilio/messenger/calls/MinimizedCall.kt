/*
 * Shows an ongoing call as a small, non-focusable popup that the user can drag around the window
 * and tap to return to the full call. The position is kept as two fractions of the free travel
 * range, saved per call id. The position provider turns these fractions into pixels on each
 * placement and records the travel range, which the drag handler then uses to convert pixel drags
 * back into fraction changes. Video calls get a portrait tile showing the remote video or a
 * placeholder, while audio calls get a compact bar with the name and a hang-up control.
 */
package com.welrilio.messenger.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.KitPaper
import com.welrilio.messenger.ui.CallKitFont
import kotlin.math.roundToInt

@Composable
fun MinimizedCall(name: String, expand: () -> Unit, end: () -> Unit, id: String, video: CallVideo? = null, remoteVideo: Boolean = false, isVideoCall: Boolean = false) {
    // Horizontal position as a fraction from 0 to 1 of the free width, where 1 starts the popup at
    // the right edge; keying on id restarts it at the default for a different call.
    val x = rememberSaveable(id){ mutableFloatStateOf(1f) }
    // Vertical fraction, where .25 starts the popup a quarter of the way down the free height.
    val y = rememberSaveable(id){ mutableFloatStateOf(.25f) }
    val padding = with(LocalDensity.current) { 12.dp.roundToPx() }
    // Free travel range of the popup in pixels, updated on each placement and used to scale drags.
    val dragBounds = remember { intArrayOf(1, 1) }
    // Keyed on both fractions, so every drag step builds a new provider and the Popup is placed
    // again.
    val position = remember(x.floatValue, y.floatValue, padding) {
        object : PopupPositionProvider {
            override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
                // Free space left after the popup and a padding margin on each side, e.g. window
                // 1080, popup 300 and padding 36 give 708; a popup wider than the window is pinned
                // at the padding.
                val horizontal = (windowSize.width - popupContentSize.width - padding * 2).coerceAtLeast(0)
                val vertical = (windowSize.height - popupContentSize.height - padding * 2).coerceAtLeast(0)
                // Kept at least 1 so the drag handler never divides by zero.
                dragBounds[0] = horizontal.coerceAtLeast(1)
                dragBounds[1] = vertical.coerceAtLeast(1)
                // With x = 1 and a horizontal range of 708, the left edge lands at 36 + 708 = 744,
                // leaving exactly the padding on the right.
                return IntOffset(padding + (horizontal * x.floatValue).roundToInt(), padding + (vertical * y.floatValue).roundToInt())
            }
        }
    }
    val properties = PopupProperties(focusable = false)
    Popup(position, properties = properties) {
        Box(Modifier.widthIn(max = 250.dp).pointerInput(id){
            detectDragGestures { change, drag ->
                change.consume()
                // A pixel drag divided by the travel range from the last placement becomes a
                // fraction change, so 70.8 px over 708 moves x by .1; clamping keeps the popup
                // inside the padded area.
                x.floatValue = (x.floatValue + drag.x / dragBounds[0]).coerceIn(0f, 1f)
                y.floatValue = (y.floatValue + drag.y / dragBounds[1]).coerceIn(0f, 1f)
            }
        }.testTag("minimized-call"), contentAlignment = Alignment.TopStart) {
            if (isVideoCall) {
                Box(
                    Modifier.size(126.dp, 168.dp).clip(RoundedCornerShape(14.dp)).background(CallInk)
                        .border(1.dp, CallLime, RoundedCornerShape(14.dp))
                        .clickable(onClickLabel = uiText(R.string.copy_db9938872efe, "Вернуться к видеозвонку"), onClick = expand)
                        .testTag("minimized-call-video")
                ) {
                    // Remote video is shown only when a video object exists and the other side is
                    // sending video; otherwise a placeholder message is shown.
                    if (video != null && remoteVideo) {
                        VideoSurface(video, local = false, mirror = false, modifier = Modifier.fillMaxSize(), fill = true)
                    } else {
                        Text(uiText(R.string.copy_0f7896b62352, "Камера собеседника выключена"), modifier = Modifier.align(Alignment.Center).padding(12.dp), color = CallPaper, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }
                    // Drawn after the video so the semi-transparent name strip sits on top of it.
                    Text(name, Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(CallInk.copy(alpha = .65f)).padding(8.dp), color = CallPaper, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                // matchParentSize makes the paper follow the size set by the Row instead of
                // setting it.
                KitPaper("call/panel-paper", Modifier.matchParentSize(), 8.dp)
                Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A weight without fill lets the name shrink and ellipsize, so the hang-up
                    // control stays visible within the 250 dp limit.
                    TextButton({ expand() }, Modifier.weight(1f, false)) { Text("☎ $name", color = CallLime, fontFamily = CallKitFont, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    CallControl(CallGlyph.HANGUP, uiText(R.string.copy_69d141da0301, "Завершить звонок"), end, compact = true)
                }
            }
        }
    }
}
