/*
 * Function-typed back action that forwards to nearbyConnectionDialogBack with its stored page,
 * overview flag, dismiss callback and page-name state.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

internal class NearbyConnectionDialogBackAction2(
    private val page: NearbyPage,
    private val overview: Boolean,
    private val dismiss: () -> Unit,
    private val pageName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        nearbyConnectionDialogBack(page, overview, dismiss, pageName)
    }
}
