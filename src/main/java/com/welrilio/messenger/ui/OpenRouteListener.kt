/*
 * Callback object that passes each invoked route straight to openRoute, with the stack state and
 * navigation channel it stores.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel

private class OpenRouteListener(
    private val stackState: MutableState<List<String>>,
    private val navigation: Channel<List<String>>,
) : (String) -> Unit {
    override fun invoke(route: String) {
        openRoute(stackState, navigation, route)
    }
}
