/*
 * Drives an advice card's Compose state from a DailyAdvice store until cancelled: it shows the
 * cached quote, waits out retryAt, then loops refreshing, rereading the cache and scheduling the
 * next refresh interval milliseconds later.
 */
package com.welrilio.messenger.ui

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.welrilio.messenger.advice.AdviceQuote
import com.welrilio.messenger.advice.DailyAdvice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun adviceCardRefreshLoop(
    store: DailyAdvice,
    quote: MutableState<AdviceQuote?>,
    retryAt: MutableLongState,
    loading: MutableState<Boolean>,
    retries: Channel<Unit>
) {
    quote.value = withContext(Dispatchers.IO) { adviceCardInitialQuote(store) }
    // Negative waits become zero: retryAt 5000 at clock 7000 refreshes at once.
    delay((retryAt.longValue - SystemClock.elapsedRealtime()).takeIf { it > 0 } ?: 0)

    while (true) {
        loading.value = true
        // finally clears loading even if refresh throws, which then ends the loop.
        val interval = try {
            store.refresh()
        } finally {
            loading.value = false
        }

        quote.value = withContext(Dispatchers.IO) { adviceCardRefreshedQuote(store) }
        // Kept in shared state, so a new loop's first delay honours it.
        retryAt.longValue = SystemClock.elapsedRealtime() + interval
        // A manual retry ends the wait early, but the next refresh still honours retryAt.
        withTimeoutOrNull(interval) { adviceCardAwaitRetry(retries) }
        delay((retryAt.longValue - SystemClock.elapsedRealtime()).takeIf { it > 0 } ?: 0)
    }
}
