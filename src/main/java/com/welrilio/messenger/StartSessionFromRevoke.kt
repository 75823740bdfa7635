/*
 * Each read yields touchSessions::start bound to whatever touchSessions holds at that moment.
 */
package com.welrilio.messenger

internal val MainActivity.startSessionFromRevoke: (conversationId: String, senderDeviceId: String) -> Unit
    get() = touchSessions::start
