/*
 * Ends a drag by reading the dragged key and pending order, clearing the key, then dropping the
 * order or saving the move via persistReorder.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class DragEndHandler(
    private val dragged: MutableState<String?>,
    private val order: MutableState<List<String>?>,
    private val latestKeys: State<List<String>>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val currentMove: State<suspend (String, String?) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        val movedKey = readDragged(dragged)
        val nextOrder = readOrder(order).orEmpty()
        writeDragged(dragged, null)
        // A null key or an unchanged order means nothing moved, so the pending order is reset.
        if (movedKey == null || nextOrder == readLatestKeys(latestKeys)) {
            writeOrder(order, null)
        } else {
            // Persist using the key that now follows the moved entry.
            val index = nextOrder.indexOf(movedKey)
            // Example: with order [a, c, b], moving b gives a null afterKey, and moving c gives
            // afterKey b.
            persistReorder(
                scope = scope,
                saving = saving,
                error = error,
                currentMove = currentMove,
                order = order,
                key = movedKey,
                afterKey = nextOrder.getOrNull(index + 1),
            )
        }
    }
}
