package com.welrilio.messenger.gestures

import com.welrilio.messenger.data.MessageStatus

/** The accepted reply to a reciprocal gesture, as projected onto the original message. */
data class GestureAcceptance(val eventId: String, val own: Boolean, val status: MessageStatus)
