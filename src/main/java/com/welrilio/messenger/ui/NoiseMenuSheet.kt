/*
 * Shows a modal bottom sheet that offers attachment choices and, when a gesture callback is
 * supplied, can switch to a grid of gestures. A saveable boolean picks the mode. The back handler
 * and the arrow button first leave gesture mode before the sheet is closed. The number of columns
 * comes from the available width and the widest single word of any gesture label, and attachment
 * mode uses at most two columns. Tapping a cell calls its callback, and gesture cells pass the
 * chosen kind to onGesture.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.R
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.gestures.displayAction
import com.welrilio.messenger.i18n.uiText

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoiseMenuSheet(
    onClose: () -> Unit, onPhoto: () -> Unit,
    onVoice: () -> Unit, onPlace: () -> Unit, onMusic: () -> Unit,
    onGesture: ((GestureKind) -> Unit)?,
) {
    // rememberSaveable keeps the chosen mode when the activity is recreated, so a rotation does
    // not drop the user back to the attachment list.
    val gestureMode = rememberSaveable { mutableStateOf(false) }
    // This is read on each composition. When system animations are turned off, both the resize and
    // the crossfade get a duration of 0 and switch at once.
    val systemAnimationsEnabled = ValueAnimator.areAnimatorsEnabled()
    val ink = numberInk
    val paper = numberPaper
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onClose, sheetState = sheetState,
        shape = RoundedCornerShape(22.dp, 22.dp),
        containerColor = paper, contentColor = ink,
        dragHandle = null,
    ) {
        // The first back press in gesture mode only returns to the attachment list, and a second
        // press calls onClose.
        val goBack = remember(gestureMode, onClose) {
            { if (gestureMode.value) gestureMode.value = false else onClose() }
        }
        BackHandler(onBack = goBack)
        // The 600dp height cap and the inner verticalScroll let a long gesture list scroll inside
        // the sheet rather than growing past it.
        BoxWithConstraints(
            Modifier.fillMaxWidth()
                .heightIn(max = 600.dp)
                .border(
                    1.dp,
                    AppAppearance.tokens.metadata,
                    RoundedCornerShape(22.dp, 22.dp)
                )
                .padding(16.dp)
                .animateContentSize(tween(if (systemAnimationsEnabled) 280 else 0)),
            propagateMinConstraints = false,
        ) {
            val density = LocalDensity.current
            // Heading line breaking with hyphenation off makes labels wrap only between words, so
            // no cell may be narrower than the widest word.
            val labelStyle = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 15.sp,
                lineHeight = 20.sp,
                lineBreak = LineBreak.Heading,
                hyphens = Hyphens.None,
            )
            val measurer = rememberTextMeasurer()
            // The widest single word of any gesture label sets the minimum cell width.
            val longestWord = GestureKind.entries.flatMap { it.displayAction.split(' ') }
                .maxOf { measurer.measure(AnnotatedString(it), labelStyle).size.width }
            // The measured width is in pixels and is converted to dp here so it can be compared
            // with the dp minimum below.
            val longestLabel = with(density) { longestWord.toDp() }
            // Example: a 300px word at density 2.5 is 120dp, plus 16dp is 136dp, which beats the
            // 112dp floor.
            val cellMinWidth = maxOf(112.dp, longestLabel + 16.dp)
            // Each cell is counted together with its 8dp gap, and 8dp is added to the width
            // because n cells have only n-1 gaps. At 360dp with 136dp cells, 368/144 = 2.55 gives
            // 2 columns. With 112dp cells it gives 3. The result is clamped to the range 1 to 3.
            val columns = ((maxWidth + 8.dp) / (cellMinWidth + 8.dp)).toInt().coerceIn(1, 3)
            Crossfade(
                targetState = gestureMode.value,
                animationSpec = tween(if (systemAnimationsEnabled) 140 else 0),
                label = "noise-menu",
            ) { gestures ->
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only in gesture mode.
            if (gestures) IconButton(onClick = remember(gestureMode) { { gestureMode.value = false } }, modifier = Modifier.semantics {
                contentDescription = uiText(R.string.copy_227b2ca81482, "Назад к вложениям")
            }) { Text("←", color = ink, fontSize = 28.sp) }
            Text(
                if (gestures) uiText(R.string.copy_755e370cb659, "Жесты") else uiText(R.string.copy_5e5bd6aee017, "Добавить шуму"),
                Modifier.weight(1f), fontSize = 22.sp, fontFamily = SettingsKitFont,
            )
            IconButton(
                onClick = onClose,
                modifier = Modifier.semantics { contentDescription = uiText(R.string.copy_980d22e392a7, "Закрыть меню") },
            ) { Text("×", color = ink, fontSize = 28.sp) }
        }
        // The art key drives the test tags and the choice of artwork, the label is the caption,
        // and click is the cell's action.
        data class N(val art: String, val label: String, val click: () -> Unit)
        // Gesture cells use the gesture's wire name as the art key, so the icon lookup below can
        // find that gesture again.
        val rows = if (gestures) GestureKind.entries.map { action ->
            N(action.wire, action.displayAction) { onGesture?.invoke(action) }
        } else buildList {
            add(N("photo", uiText(R.string.media_feedback_1466c15e40b8, "Фото и видео"), onPhoto))
            add(N("music", uiText(R.string.copy_26d99df6eab5, "Музыка"), onMusic))
            add(N("local_noise", uiText(R.string.copy_59ac86523f91, "Шум на месте"), onPlace))
            // The entry that switches to gestures is added only when onGesture is supplied.
            if (onGesture != null) {
                add(N("hug", uiText(R.string.copy_755e370cb659, "Жесты"), remember(gestureMode) { { gestureMode.value = true } }))
            }
        }
        // Attachment rows hold at most two cells, and the last chunk may be shorter than the
        // column count.
        rows.chunked(if (gestures) columns else minOf(columns, 2)).forEach { chunk ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                chunk.forEach { n ->
                    Column(
                        Modifier.weight(1f).padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(onClick = n.click, role = Role.Button)
                            .testTag("noise-${n.art}").padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The music cell always shows the LISTEN gesture icon. Any other cell uses
                        // a native gesture icon only when a gesture with the same wire name has
                        // nativeIllustration, and otherwise loads KitArt under "noise/".
                        val presenceAction = if (n.art == "music") GestureKind.LISTEN
                        else GestureKind.entries.firstOrNull { it.wire == n.art && it.nativeIllustration }
                        if (presenceAction != null) {
                            PresenceGestureIcon(kind = presenceAction, modifier = Modifier.size(92.dp))
                        } else KitArt(
                            key = "noise/${n.art}", modifier = Modifier.size(if (gestures) 92.dp else 112.dp),
                            maximum = 384,
                        )
                        // The 40dp minimum fits two 20sp lines at default font scale, which keeps
                        // captions that wrap to two lines level across a row.
                        Text(
                            n.label,
                            Modifier.fillMaxWidth().heightIn(min = 40.dp)
                                .testTag("noise-label-${n.art}"),
                            color = ink, textAlign = TextAlign.Center,
                            style = labelStyle,
                        )
                    }
                }
                // Weighted spacers fill a short last row so its cells keep the width of the cells
                // in full rows. For example, five gestures in three columns leave two cells and
                // one spacer in the last row.
                repeat((if (gestures) columns else minOf(columns, 2)) - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        }
            }
        }
    }
}
