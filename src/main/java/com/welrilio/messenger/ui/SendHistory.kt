/*
 * Sends the reviewed history and replaces the review view with the sent result.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.BrowserHistoryReview
import com.welrilio.messenger.network.BrowserHistorySent
import com.welrilio.messenger.network.BrowserLinkActions

internal class SendHistory(
    private val actions: BrowserLinkActions,
    private val review: BrowserHistoryReview,
    private val historyReview: MutableState<BrowserHistoryReview?>,
    private val historySent: MutableState<BrowserHistorySent?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // This throws IllegalStateException when historyActions is null. The send finishes before
        // the check below, so it is not undone if the review was dismissed in the meantime.
        val sent = checkNotNull(actions.historyActions).sendHistory(review)
        // Only apply the result if the same review is still being shown
        if (historyReview.value === review) {
            historyReview.value = null
            historySent.value = sent
        }
    }
}
