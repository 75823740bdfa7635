/*
 * Message and omitted counts reported after a history send.
 */
package com.welrilio.messenger.network

data class BrowserHistorySent(
    val messages: Int,
    val omitted: Int
)
