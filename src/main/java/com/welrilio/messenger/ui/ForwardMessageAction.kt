/*
 * Sets the shared forwarding state to the captured message each time it is invoked as a
 * no-argument callback.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.data.Message

private class ForwardMessageAction(
    private val message: Message,
    private val forwardingState: MutableState<Message?>
) : (() -> Unit) {
    override fun invoke() {
        forwardingState.value = message
    }
}
