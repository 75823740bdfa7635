package com.welrilio.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyChatReadiness
import com.welrilio.messenger.nearby.NearbyHelperReadiness
import com.welrilio.messenger.nearby.NearbyRelayPanel

private fun currentState(state: MutableState<String>): String = state.value

private fun currentRelay(state: MutableState<String?>): String? = state.value

/**
 * The page is stored by its enum name, so renaming a NearbyPage constant changes the stored value.
 */
private fun goTo(state: MutableState<String>, page: NearbyPage) { setPageState(state, page.name) }

// Steps back towards the first page of the dialog, or closes the dialog when it is already there.
private fun back(page: NearbyPage, hasHelpers: Boolean, onClose: () -> Unit, state: MutableState<String>) {
    // DIRECT counts as the first page only when there are no helpers. Any other page jumps
    // straight to the first page rather than to the one before it.
    if (page == NearbyPage.HOME || (!hasHelpers && page == NearbyPage.DIRECT)) onClose() else goTo(state, if (hasHelpers) NearbyPage.HOME else NearbyPage.DIRECT)
}

@Composable
private fun NearbyConnectionBody(
    page: NearbyPage, hasHelpers: Boolean, onClose: () -> Unit, state: MutableState<String>,
    confirmCancel: NearbyRelayPanel.Item?, relayState: MutableState<String?>, busy: Boolean,
    connected: Boolean, code: String, discovering: Boolean, advertising: Boolean, peerName: String, canStart: Boolean,
    onStart: () -> Unit, onStop: () -> Unit,
    helperReadiness: NearbyHelperReadiness, helperEnabled: Boolean?, onHelperEnabledChange: (Boolean) -> Unit,
    helperAllowed: Boolean?, onHelperAllowedChange: (Boolean) -> Unit, helperHits: Boolean, forwardingReady: Boolean,
    chatReadiness: NearbyChatReadiness, onOpenChat: () -> Unit, hasChat: Boolean, onDiscover: () -> Unit,
    onRefresh: () -> Unit, message: String, peers: List<*>, onRetry: () -> Unit, relayPanel: NearbyRelayPanel?,
    relayEnabled: Boolean, relayVisible: Boolean, onRelayAction: (NearbyRelayPanel.Item) -> Unit,
    onCancelRelay: (NearbyRelayPanel.Item) -> Unit,
) {
    // System back goes through the same rule as the panel, so it never leaves the dialog from a
    // deeper page.
    BackHandler { back(page, hasHelpers, onClose, state) }
    NumberDesign { NearbyConnectionPanel(page, hasHelpers, onClose, state, connected, code, discovering, advertising, peerName, canStart, onStart, onStop, helperReadiness, helperEnabled, onHelperEnabledChange, helperAllowed, onHelperAllowedChange, busy, helperHits, forwardingReady, chatReadiness, onOpenChat, hasChat, onDiscover, onRefresh, message, peers, onRetry, relayPanel, relayEnabled, relayVisible, onRelayAction, relayState) }
    // A non-null item draws the confirmation dialog over the panel. Dismissing it and continuing
    // both only set the relay state to null, and every action is disabled while busy.
    if (confirmCancel != null) {
        ShumPanelDialog(uiText(R.string.copy_9ab200fdc090, "Остановить эстафету?"), { setRelayState(relayState, null) }, ShumIcons.Stop, dismissEnabled = !busy) {
            Text(uiText(R.string.copy_2871e93c9d05, "Отмена дойдёт до помощников при следующей встрече. Уже полученное у собеседника не исчезнет. Обычная отправка через интернет продолжится."))
            ShumButton(uiText(R.string.copy_d77544f45055, "Остановить эстафету"), { cancelRelayAction(onCancelRelay, confirmCancel, relayState) }, ShumIcons.Stop, enabled = !busy, destructive = true, testTag = "relay-confirm-cancel")
            ShumButton(uiText(R.string.copy_00ca5c1f3e77, "Продолжить эстафету"), { setRelayState(relayState, null) }, enabled = !busy, primary = true)
        }
    }
}
