package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.ShumotekaEntry

import kotlinx.coroutines.CoroutineScope

/**
 * Draws one row of a reorderable track list. Drag state lives in the shared holders, so one drag
 * is matched to its row by entry key.
 */
private class ReorderableTrackItem(
    private val items: List<ShumotekaEntry>,
    private val listState: LazyListState,
    private val enabled: Boolean,
    private val row: @Composable (ShumotekaEntry, Modifier, (@Composable () -> Unit)?) -> Unit,
    private val dragged: MutableState<String?>,
    private val start: MutableFloatState,
    private val delta: MutableFloatState,
    private val latestKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val currentMove: State<suspend (String, String) -> Unit>,
    private val order: MutableState<List<String>?>,
    private val listId: String,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val dragHeight: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val entry = items[index]
        // Only the row whose key equals the dragged key moves and rises.
        val active = dragged.value == entry.key
        // The dragged row follows the pointer, measured from its current laid-out position.
        val offset = if (active) {
            // If the row is scrolled out of view, start stands in for its top, so the offset is
            // just delta. Example: start 120, delta 60 and the row relaid at 180 gives an offset
            // of 0.
            val top = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == entry.key }?.offset ?: start.floatValue.toInt()
            start.floatValue + delta.floatValue - top
        } else {
            0f
        }
        // When disabled, the row gets no handle and no drag or move actions.
        val trailing: @Composable (() -> Unit)? = if (enabled) {
            {
                val dragDescription = uiText(R.string.playlist_drag, "Перетащить кассету")
                val upDescription = uiText(R.string.playlist_move_up, "Выше")
                val downDescription = uiText(R.string.playlist_move_down, "Ниже")
                val semantics = remember(
                    dragDescription,
                    latestKeys,
                    entry,
                    upDescription,
                    scope,
                    currentMove,
                    order,
                    downDescription,
                ) {
                    dragSemantics(
                        dragDescription,
                        entry,
                        upDescription,
                        downDescription,
                        latestKeys,
                        saving,
                        scope,
                        error,
                        currentMove,
                        order,
                    )
                }
                val gesture = remember(listState, entry, dragged, order, latestKeys, scope, currentMove) {
                    dragGesture(
                        saving,
                        listState,
                        entry,
                        dragged,
                        start,
                        dragHeight,
                        delta,
                        latestKeys,
                        order,
                        scope,
                        error,
                        currentMove,
                    )
                }
                Icon(
                    imageVector = ShumotekaIcons.drag,
                    contentDescription = dragDescription,
                    modifier = Modifier
                        .size(width = 40.dp, height = 48.dp)
                        .padding(8.dp)
                        .semantics(mergeDescendants = false, properties = semantics)
                        .pointerInput(listId, entry.key, saving.value, block = gesture),
                    tint = AppAppearance.tokens.secondary,
                )
            }
        } else {
            null
        }
        row(
            entry,
            Modifier
                .zIndex(if (active) 1f else 0f)
                .graphicsLayer(remember(offset) { dragOffsetLayer(offset) })
                .background(AppAppearance.tokens.background),
            trailing,
        )
    }
}
