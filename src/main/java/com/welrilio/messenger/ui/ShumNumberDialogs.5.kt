package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.ShumNumberProfile
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.SocialSnapshot
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Body of the number-search page: the title, the search field and search button (side by side
// when the width and font scale allow it, stacked otherwise), the error card, the result card
// and the settings button.
@Composable
internal fun ColumnScope.ShumNumberSearchPage(
    onOpenSettings: () -> Unit,
    queryState: MutableState<String>,
    scope: CoroutineScope,
    model: ChatViewModel,
    onSearch: () -> Unit,
    pendingState: MutableState<Boolean>,
    confirmedState: MutableState<Boolean>,
    attemptsState: MutableIntState,
    profileState: MutableState<ShumNumberProfile?>,
    errorState: MutableState<String?>,
    chosenResultState: MutableState<Boolean>,
    notFoundState: MutableState<Boolean>,
    peerSearchState: MutableState<Boolean>,
    searchedState: MutableState<Boolean>,
    statusText: String,
    localDeviceId: String,
    snapshotState: State<SocialSnapshot?>,
    operationsState: State<List<SocialOperation>>,
    confirmAvailable: Boolean,
    onNavigate: (String?) -> Unit,
    resultState: State<*>,
) {
    var query by queryState
    var pending by pendingState
    var confirmed by confirmedState
    var attempts by attemptsState
    var localProfile by profileState
    var localError by errorState
    var chosenResult by chosenResultState
    var localNotFound by notFoundState
    val localPeerSearch by peerSearchState
    val snapshot by snapshotState
    val operations by operationsState
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(uiText(R.string.copy_303b67e7ae73, "Шум-номер"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        val searchField: @Composable (Modifier) -> Unit = { fieldModifier ->
            OutlinedTextField(query, {
                // Only digits are kept, so spaces or dashes typed or pasted as separators are
                // dropped as they arrive.
                query = it.filter(Char::isDigit)
                // Any edit clears the pending flag, attempt count, confirmation, error, not-found
                // flag and chosen result, so nothing from an earlier query carries over to the new
                // one.
                pending = false; attempts = 0; confirmed = false; localError = null; localNotFound = false; chosenResult = false
            }, fieldModifier.testTag("shum-number-search-input"), label = { Text(uiText(R.string.copy_0e60c8cf0916, "–ìÏ¯≥Óıÿ")) },
                placeholder = { Text("00 0000 0000 0000") }, singleLine = true)
        }
        val searchAction: @Composable (Modifier) -> Unit = { btnModifier ->
            Button({ scope.launch {
                model.searchShumNumber(query, { localProfile = it; onSearch() }, { result ->
                    localProfile = null
                    localError = null
                    // Not-found is set only when the search succeeded with no profile; a failed
                    // result leaves it false.
                    localNotFound = result.isSuccess && result.getOrNull() == null
                    chosenResult = false
                })
            } }, modifier = btnModifier, enabled = !pending, shape = MaterialTheme.shapes.large) {
                // While pending, the button is disabled and shows a spinner in place of its label.
                if (pending) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onSecondary, strokeWidth = 2.dp) }
                else Text(uiText(R.string.copy_11c76a0939eb, "»˛¢Í"))
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Stacks the field and button when narrower than 330dp or when font scale exceeds
            // 1.15; for example, 320dp at scale 1.0 stacks, and 400dp at scale 1.2 also stacks.
            val wrap = maxWidth < 330.dp || LocalDensity.current.fontScale > 1.15f
            // In the row, the field takes the leftover width and the button stays 112dp wide and
            // at least 56dp tall.
            if (wrap) Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { searchField(Modifier.fillMaxWidth()); searchAction(Modifier.fillMaxWidth()) }
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { searchField(Modifier.weight(1f)); searchAction(Modifier.width(112.dp).heightIn(min = 56.dp)) }
        }
        // The error card appears only while no profile is resolved, so it never shows beside a
        // result card.
        if (localError != null && localProfile == null) {
            NumberCard(NumberPaperKind.Folded) {
                Text(if (localNotFound) uiText(R.string.copy_ed1de43581ed, "Номер не нашёлся") else uiText(R.string.copy_fe0ca3f1c271, "Поиск не завершён"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                if (!localNotFound) NumberSymbol(NumberSymbolKind.Offline, Modifier.align(Alignment.CenterHorizontally).size(88.dp))
                // A delegated var cannot be smart-cast, so the null check above has to be repeated
                // here.
                Text(requireNotNull(localError), modifier = Modifier.testTag("shum-number-search-error"))
                if (localNotFound) Text(uiText(R.string.copy_ae51593fb6d2, "Проверь цифры или попроси человека включить поиск по номеру."), style = MaterialTheme.typography.bodyMedium)
            }
        }
        localProfile?.let { resolved ->
            val contact = snapshot?.contacts?.firstOrNull { it.participant.deviceId == resolved.deviceId }
            // A contact already in the snapshot for this device overrides the status and requester
            // from the search result.
            val status = contact?.status ?: resolved.status
            val requestedBy = contact?.requestedBy ?: resolved.requestedBy
            // Picks the first failed operation for this result: a number-contact command for the
            // same number, or, during a peer search, a contact command for the same device.
            val operation = operations.firstOrNull { operation ->
                val command = JSONObject(operation.command)
                operation.error != null && ((command.optString("kind") == "number-contact" && command.optString("number") == resolved.number) || (localPeerSearch && command.optString("kind") == "contact" && command.optString("peerDeviceId") == resolved.deviceId))
            }
            // Counts as outgoing only when the request is pending and this device sent it.
            val outgoing = status == "pending" && requestedBy == localDeviceId
            NumberCard(NumberPaperKind.Folded) {
                SearchResultCard(outgoing, status, operation, model, resolved, localDeviceId, contact, confirmAvailable, scope, chosenResultState, profileState, onOpenSettings, onNavigate, peerSearchState, pendingState, errorState, resultState)
            }
        }
        ShumSettingsButton(onOpenSettings, fullWidth = true) {
            Text("Настройки")
        }
    }
}
