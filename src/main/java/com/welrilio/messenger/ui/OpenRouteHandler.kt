/*
 * Callback object that forwards each route it receives to openRoute, together with the stack state
 * and navigation channel it holds.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel

private class OpenRouteHandler(
    private val stackState: MutableState<List<String>>,
    private val navigation: Channel<List<String>>,
) : (String) -> Unit {
    override fun invoke(route: String) {
        openRoute(stackState, navigation, route)
    }
}
