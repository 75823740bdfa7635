package com.welrilio.messenger.network

/**
 * run returns at once without touching the network or database.
 */
internal class ReceiveMediaAction {
    // No work to do for this step.
    suspend fun run() {
    }
}
