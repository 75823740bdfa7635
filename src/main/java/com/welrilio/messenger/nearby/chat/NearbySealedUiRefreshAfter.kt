package com.welrilio.messenger.nearby.chat

import kotlinx.coroutines.delay

private suspend fun NearbySealedUi.renderAfter(expiry: Long?, token: Long) {
    // A null expiry means no timed refresh is scheduled.
    val time = expiry ?: return
    // delay is in milliseconds; a zero or negative value resumes immediately.
    delay(time)
    refresh(token)
}
