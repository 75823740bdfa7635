package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.BrowserHistoryReview
import com.welrilio.messenger.network.BrowserHistorySent
import com.welrilio.messenger.network.BrowserLinkActions
import com.welrilio.messenger.network.BrowserLinkedDevice

/**
 * Wraps the screen state so the back handler can be passed around as a plain function.
 */
internal class BackAction(
    private val
    actions:
    BrowserLinkActions,
    private val onBack: () -> Unit,
    private val scanning: MutableState<Boolean>,
    private val scanGeneration: MutableIntState,
    private val historyReview: MutableState<BrowserHistoryReview?>,
    private val historyScan: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val historySent: MutableState<BrowserHistorySent?>,
    private val removing: MutableState<BrowserLinkedDevice?>,
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed by reference, so back() sees their values at the moment of
        // the press, not at construction.
        back(
            actions,
            onBack,
            scanning,
            scanGeneration,
            historyReview,
            historyScan,
            error,
            historySent,
            removing,
        )
    }
}
