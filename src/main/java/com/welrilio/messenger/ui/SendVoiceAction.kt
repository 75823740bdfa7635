/*
 * Exposes ChatViewModel.sendVoice as a plain no-argument callback object.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel

internal class SendVoiceAction(private val receiver: ChatViewModel) : () -> Unit {
    override fun invoke() {
        receiver.sendVoice()
    }
}
