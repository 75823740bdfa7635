/*
 * Wraps a TouchSessions receiver as a plain function of conversation id and peer device id,
 * forwarding each call to start.
 */
package com.welrilio.messenger

import com.welrilio.messenger.touch.TouchSessions

internal class TouchSessionStarter(
    private val receiver: TouchSessions
) : (String, String) -> Unit {
    override fun invoke(
        conversationId: String,
        peerDeviceId: String
    ): Unit = receiver.start(conversationId, peerDeviceId)
}
