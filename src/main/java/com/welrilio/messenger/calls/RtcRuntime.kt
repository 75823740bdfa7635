/*
 * Initializes the WebRTC PeerConnectionFactory once, using the application context; the
 * synchronized flag makes later or concurrent calls return early.
 */
package com.welrilio.messenger.calls

import android.content.Context

import org.webrtc.PeerConnectionFactory

object RtcRuntime {
    private var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
        )
        initialized = true
    }
}
