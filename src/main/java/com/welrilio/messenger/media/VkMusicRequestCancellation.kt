/*
 * Lets another thread abort an in-flight music connection. All methods lock the instance, and
 * cancellation is permanent.
 */
package com.welrilio.messenger.media

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

class VkMusicRequestCancellation {
    private var connection: HttpURLConnection? = null
    private var cancelled = false

    /**
     * After cancel, attaching disconnects the new connection and throws.
     */
    @Synchronized fun attach(value: HttpURLConnection) {
        if (cancelled) {
            value.disconnect()
            throw CancellationException("Music request cancelled")
        }
        connection = value
    }

    /**
     * The identity check stops a stale detach from clearing a newer connection.
     */
    @Synchronized fun detach(value: HttpURLConnection) {
        if (connection === value) connection = null
    }

    @Synchronized fun cancel() {
        cancelled = true
        connection?.disconnect()
        connection = null
    }
}
