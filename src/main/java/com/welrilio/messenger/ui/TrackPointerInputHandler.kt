/*
 * Runs the drag gesture loop for one list entry's handle, wiring start, movement, end and cancel
 * callbacks to one shared set of states. DragStartHandler seeds the dragged key, offsets and
 * pending order; DragHandler accumulates delta and calls hover; DragEndHandler saves or drops the
 * order; DragCancelHandler clears both. Because all four hold the same state objects, they rely on
 * the call order that detectDragGestures provides.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.welrilio.messenger.media.ShumotekaEntry
import kotlinx.coroutines.CoroutineScope

internal class TrackPointerInputHandler(
    private val saving: MutableState<Boolean>,
    private val listState: LazyListState,
    private val entry: ShumotekaEntry,
    private val dragged: MutableState<String?>,
    private val start: MutableFloatState,
    private val dragHeight: MutableIntState,
    private val delta: MutableFloatState,
    private val latestKeys: State<List<String>>,
    private val order: MutableState<List<String>?>,
    private val scope: CoroutineScope,
    private val error: MutableState<Boolean>,
    private val currentMove: State<suspend (String, String?) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When saving reads true as this block starts, drag detection is never set up, so no
        // reorder can begin during a save.
        if (readSaving(saving)) return
        // detectDragGestures suspends while it handles gestures, calling onDragStart once touch
        // slop is passed, onDrag for each move, then onDragEnd or onDragCancel.
        detectDragGestures(
            onDragStart = DragStartHandler(
                listState = listState,
                entry = entry,
                dragged = dragged,
                start = start,
                dragHeight = dragHeight,
                delta = delta,
                latestKeys = latestKeys,
                order = order,
            ),
            onDragEnd = DragEndHandler(
                dragged = dragged,
                order = order,
                latestKeys = latestKeys,
                scope = scope,
                saving = saving,
                error = error,
                currentMove = currentMove,
            ),
            onDragCancel = DragCancelHandler(
                dragged = dragged,
                order = order,
            ),
            onDrag = DragHandler(
                delta = delta,
                listState = listState,
                dragged = dragged,
                start = start,
                dragHeight = dragHeight,
                order = order,
                latestKeys = latestKeys,
            ),
        )
    }
}
