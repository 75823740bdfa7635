/*
 * On effect disposal, discards the history review via historyActions; null historyActions makes
 * disposal a no-op.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welrilio.messenger.network.BrowserLinkActions

private class HistoryReviewDisposable(
    private val actions: BrowserLinkActions
) : DisposableEffectResult {
    override fun dispose() {
        actions.historyActions?.discardHistoryReview()
    }
}
