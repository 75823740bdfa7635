package com.welrilio.messenger.touch

import com.welrilio.messenger.network.TransportException

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

class EndRunner(
    private val connection: TouchConnection?,
    private val remote: Boolean,
    private val transport: TouchSignalTransport,
    private val current: TouchUi,
) {

    suspend fun run() {
        connection?.close()
        if (remote) return
        // The same signal id is reused on every retry.
        val signalId = UUID.randomUUID().toString()
        // Up to four attempts with exponential backoff; non-retryable transport errors stop at once.
        var attempt = 0
        while (attempt < 4) {
            try {
                // An incoming session still at the invitation stage sends "reject" instead of
                // "end".
                transport.send(
                    current.chat,
                    current.id,
                    signalId,
                    if (current.incoming && current.stage == "Приглашение к касаниям") "reject" else "end",
                )
                return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is TransportException && !error.retryable) return
                // Waits 1s, 2s, then 4s; no wait after the fourth failure.
                if (attempt < 3) delay(1_000L shl attempt)
            }
            attempt++
        }
    }
}
