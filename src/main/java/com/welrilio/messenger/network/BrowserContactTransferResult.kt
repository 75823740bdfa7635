/*
 * Counts of contact requests answered and deferred in one pass.
 */
package com.welrilio.messenger.network

internal data class BrowserContactTransferResult(
    val answered: Int,
    val deferred: Int,
)
