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

// Back returns to the start page (HOME when choosing a chat, else DIRECT) and dismisses only from there.
internal fun nearbyConnectionDialogBack(page: NearbyPage, overview: Boolean, dismiss: () -> Unit, pageName: MutableState<String>) {
    val start = if (overview) NearbyPage.HOME else NearbyPage.DIRECT
    if (page == start) dismiss() else pageName.value = start.name
}
