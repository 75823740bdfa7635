/*
 * Starts a drag for one entry by recording its visible row's offset and size, zeroing delta and
 * seeding the pending order from the latest keys.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.welrilio.messenger.media.ShumotekaEntry

internal class DragStartHandler(
    private val listState: LazyListState,
    private val entry: ShumotekaEntry,
    private val dragged: MutableState<String?>,
    private val start: MutableFloatState,
    private val dragHeight: MutableIntState,
    private val delta: MutableFloatState,
    private val latestKeys: State<List<String>>,
    private val order: MutableState<List<String>?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // If the entry's row is not among the visible items, nothing is written and the dragged
        // key keeps its current value.
        val visible = listState.layoutInfo.visibleItemsInfo.firstOrNull { item -> item.key == entry.key } ?: return
        writeDragged(dragged, entry.key)
        writeStart(start, visible.offset.toFloat())
        writeDragHeight(dragHeight, visible.size)
        writeDelta(delta, 0f)
        // The pending order starts equal to the latest keys, which DragEndHandler treats as no
        // move.
        writeOrder(order, readLatestKeys(latestKeys))
    }
}
