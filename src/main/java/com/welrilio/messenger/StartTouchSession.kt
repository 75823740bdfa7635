/*
 * Hands out touchSessions::start as a function value, bound afresh on every access.
 */
package com.welrilio.messenger

internal val MainActivity.startTouchSession: (conversationId: String, senderDeviceId: String) -> Unit
    get() = touchSessions::start
