/*
 * Handles each drag movement by consuming the pointer change, adding its vertical offset to delta,
 * then calling hover with the shared drag state.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragHandler(
    private val delta: MutableFloatState,
    private val listState: LazyListState,
    private val dragged: MutableState<String?>,
    private val start: MutableFloatState,
    private val dragHeight: MutableIntState,
    private val order: MutableState<List<String>?>,
    private val latestKeys: State<List<String>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming the change keeps other pointer handlers from also acting on it.
        change.consume()
        // Delta is the total since drag start: moves of 12 then -5 leave 7.
        writeDelta(delta, readDelta(delta) + offset.y)
        hover(listState, dragged, start, delta, dragHeight, order, latestKeys)
    }
}
