package com.welrilio.messenger.calls

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Updates the elapsed seconds once a second until the call has ended. */
private suspend fun runCallTimer(call: CallUi, start: Long, seconds: MutableLongState) {
    while (true) {
        // Both start and endedAt must come from the elapsedRealtime clock. The result is clamped
        // at zero if start is later.
        seconds.longValue = ((call.endedAt ?: SystemClock.elapsedRealtime()) - start).coerceAtLeast(0) / 1_000
        // The loop writes the endedAt-based value before stopping, so the final duration is shown.
        if (call.endedAt != null) break
        delay(1_000)
    }
}
