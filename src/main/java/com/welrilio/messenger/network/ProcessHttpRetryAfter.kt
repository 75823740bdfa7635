/*
 * Holds one HttpRetryAfterGate instance shared across the whole process.
 */
package com.welrilio.messenger.network

object ProcessHttpRetryAfter {
    val gate = HttpRetryAfterGate()
}
