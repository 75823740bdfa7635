/*
 * Runs a block and wraps other exceptions in BrowserHistoryFailure tagged with the phase;
 * cancellations and existing failures are rethrown unchanged.
 */
package com.welrilio.messenger.network

import java.util.concurrent.CancellationException

suspend fun <T> historyPhase(phase: BrowserHistoryPhase, block: suspend () -> T): T {
    return try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: BrowserHistoryFailure) {
        throw error
    } catch (error: Exception) {
        throw BrowserHistoryFailure(phase, error)
    }
}
