/*
 * Reviews history from a code, then sends that review; discarding does nothing by default.
 */
package com.welrilio.messenger.network

interface BrowserHistoryActions {
	suspend fun reviewHistory(code: String): BrowserHistoryReview

	suspend fun sendHistory(review: BrowserHistoryReview): BrowserHistorySent

	fun discardHistoryReview() {}
}
