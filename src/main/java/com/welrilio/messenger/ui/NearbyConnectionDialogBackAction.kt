package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

/**
 * Forwards its captured page, overview, dismiss and pageName to nearbyConnectionDialogBack.
 */
internal class NearbyConnectionDialogBackAction(
    private val page: NearbyPage,
    private val overview: Boolean,
    private val dismiss: () -> Unit,
    private val pageName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        nearbyConnectionDialogBack(page, overview, dismiss, pageName)
    }
}
