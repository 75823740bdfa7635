/*
 * Runs sync passes in a coroutine each time it is woken, and repeats them until one reports
 * COMPLETE or FAILURE. Hints are conflated, so many wake calls made during a pass lead to one more
 * pass. A RETRY outcome, or a thrown exception, waits retryMillis before the next pass. close ends
 * run.
 */
package com.welrilio.messenger.notifications

import com.welrilio.messenger.network.BackgroundSyncOutcome
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel

/**
 * The default backoff doubles from 5 s by attempt, reaching 5, 10, 20 and 40 s, then stays at 60 s
 * because 80 s is capped.
 */
internal class DirectNotificationPump(
    private val sync: suspend () -> BackgroundSyncOutcome,
    private val retryMillis: (Int) -> Long = { attempt -> (5_000L shl attempt.coerceIn(0, 4)).coerceAtMost(60_000L) },
    private val onFailure: (Exception) -> Unit = {}
) {
    private val hints = Channel<Unit>(Channel.CONFLATED)

    fun wake() {
        hints.trySend(Unit)
    }

    fun close() {
        hints.close()
    }

    suspend fun run() {
        for (ignored in hints) {
            // The backoff starts again from attempt zero for each new hint.
            var attempt = 0
            while (true) {
                coroutineContext.ensureActive()
                val outcome = try {
                    sync()
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so that stopping the coroutine is never turned into
                    // a retry.
                    throw cancellation
                } catch (exception: Exception) {
                    // An exception thrown by onFailure itself is discarded, so reporting cannot
                    // break the loop.
                    runCatching { onFailure(exception) }
                    BackgroundSyncOutcome.RETRY
                }
                when (outcome) {
                    BackgroundSyncOutcome.CONTINUE -> yield()
                    BackgroundSyncOutcome.COMPLETE, BackgroundSyncOutcome.FAILURE -> break
                    BackgroundSyncOutcome.RETRY -> {
                        val delayMillis = retryMillis(attempt++)
                        // A new hint cuts the wait short; a closed channel ends the pump.
                        if (withTimeoutOrNull(delayMillis) { hints.receiveCatching().isSuccess } == false) return
                    }
                }
            }
        }
    }
}
