/*
 * Consumes one message's arrival in MessageArrivals by clientId, timestamped at call time with
 * elapsedRealtime, a monotonic clock.
 */
package com.welrilio.messenger.ui

import android.os.SystemClock
import com.welrilio.messenger.data.Message

private class ConsumeArrivalAction(
    private val arrivals: MessageArrivals,
    private val message: Message
) : Function0<Unit> {
    override fun invoke() {
        arrivals.consume(
            message.clientId,
            SystemClock.elapsedRealtime()
        )
    }
}
