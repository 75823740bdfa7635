/*
 * Turns a back press into a step that closes the topmost open state of the browser-link screen.
 * BackAction holds the screen's state holders and its BrowserLinkActions, and forwards each
 * invocation to the private back function, which checks the states in a fixed priority order.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.BrowserHistoryReview
import com.welrilio.messenger.network.BrowserHistorySent
import com.welrilio.messenger.network.BrowserLinkActions
import com.welrilio.messenger.network.BrowserLinkedDevice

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

// Unwinds one layer per press in the screen's order; only when nothing is open does it leave.
private fun back(
    actions: BrowserLinkActions,
    onBack: () -> Unit,
    scanning: MutableState<Boolean>,
    scanGeneration: MutableIntState,
    historyReview: MutableState<BrowserHistoryReview?>,
    historyScan: MutableState<Boolean>,
    error: MutableState<String?>,
    historySent: MutableState<BrowserHistorySent?>,
    removing: MutableState<BrowserLinkedDevice?>,
) {
    when {
        scanning.value -> {
            // Each cancelled scan raises the generation by one (for example, 3 becomes 4), so a
            // value captured when the scan started no longer matches this counter.
            scanGeneration.intValue += 1
            scanning.value = false
        }
        historyReview.value != null -> {
            // If historyActions is null, the safe call skips the discard, but the local review
            // state is still cleared.
            actions.historyActions?.discardHistoryReview()
            historyReview.value = null
            historyScan.value = false
            error.value = null
        }
        historySent.value != null -> {
            // Unlike the review branch, this branch leaves error unchanged.
            historySent.value = null
            historyScan.value = false
        }
        // This dismisses a pending removal without revoking the device.
        removing.value != null -> removing.value = null
        else -> onBack()
    }
}
