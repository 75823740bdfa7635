/*
 * Caps relay traffic at 32 requests and 256 KiB in each direction. The counters only grow, and a
 * refused reservation changes nothing.
 */
package com.welrilio.messenger.nearby

class NearbyRelayBudget {
    private var sent = 0
    private var received = 0
    private var sentBytes = 0
    private var receivedBytes = 0

    @Synchronized
    fun reserveSend(bytes: Int): Boolean {
        // Comparing against BYTES - bytes avoids Int overflow. With 200 KiB already sent, a 64 KiB
        // request fails because 204800 > 196608.
        if (bytes !in 1..BYTES || sent >= REQUESTS || sentBytes > BYTES - bytes) return false
        sent += 1
        sentBytes += bytes
        return true
    }

    @Synchronized
    fun reserveReceive(bytes: Int): Boolean {
        if (bytes !in 1..BYTES || received >= REQUESTS || receivedBytes > BYTES - bytes) return false
        received += 1
        receivedBytes += bytes
        return true
    }

    companion object {
        const val BYTES = 256 * 1024
        const val REQUESTS = 32
    }
}
