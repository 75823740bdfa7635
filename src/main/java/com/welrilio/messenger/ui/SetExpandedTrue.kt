/*
 * Sets the expanded state to true; repeated calls keep it true.
 */
package com.welrilio.messenger.ui

internal class SetExpandedTrue(private val expanded: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke(): Unit {
        expanded.value = true
    }
}
