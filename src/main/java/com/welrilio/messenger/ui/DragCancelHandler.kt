/*
 * Abandons a drag by writing null to both the dragged key and pending order.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

internal class DragCancelHandler(
    private val dragged: MutableState<String?>,
    private val order: MutableState<List<String>?>,
) : () -> Unit {
    override fun invoke() {
        writeDragged(dragged, null)
        writeOrder(order, null)
    }
}
