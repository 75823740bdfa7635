/*
 * Runs the step that follows entering a code. In history-transfer mode, it only fetches a review
 * into historyReview. Otherwise, it reviews and approves the link, shows a toast and leaves the
 * screen.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.R
import com.welrilio.messenger.network.BrowserHistoryReview
import com.welrilio.messenger.network.BrowserLinkActions

internal class ReviewAndConnect(
    private val transferringHistory: Boolean,
    private val actions: BrowserLinkActions,
    private val code: String,
    private val context: Context,
    private val onBack: () -> Unit,
    private val historyReview: MutableState<BrowserHistoryReview?>,
    private val linkAttempted: MutableState<Boolean>,
    private val connecting: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (transferringHistory) {
            // checkNotNull throws IllegalStateException if history actions are absent while in
            // transfer mode.
            historyReview.value = checkNotNull(actions.historyActions).reviewHistory(code)
            return
        }
        linkAttempted.value = true
        connecting.value = true
        try {
            val review = actions.review(code)
            actions.approve(review)
            Toast.makeText(
                context,
                linkText(R.string.link_connected),
                Toast.LENGTH_SHORT,
            ).show()
            onBack()
        } finally {
            // connecting is cleared even when review or approve throws, but linkAttempted stays
            // true.
            connecting.value = false
        }
    }
}
