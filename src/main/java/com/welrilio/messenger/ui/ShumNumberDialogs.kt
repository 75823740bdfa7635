/*
 * Draws two Compose dialogs for the shum-number: a page with the user's own number and a search
 * for other people by number. The own-number page loads the number and the blocked list in a
 * LaunchedEffect, shows them in a card, and sends privacy and unblock changes as JSON commands
 * through queue to the view model. The search dialog keeps all of its state itself and hands the
 * MutableState objects by position to ShumNumberSearchPage and the result card, which write into
 * them directly. Each search records a counter value when it starts, and an edit bumps that
 * counter, so a late result from an older query is dropped. Failed social operations stay in the
 * view model's list until retrySocialOperation dismisses them and sends them again; runSearch,
 * searchField and submitButton form a second search field that also cancels the running job.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.testTag
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.ShumNumberBlock
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.socialErrorText
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.data.normalizeShumNumber
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import com.welrilio.messenger.data.ShumNumberProfile
import com.welrilio.messenger.data.SocialSnapshot
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.Job
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.formatShumNumber
import com.welrilio.messenger.data.shumNumberErrorText

/**
 * Arguments reach NumberCardContent by position, not by name: onNumberPress becomes the recovery
 * action, connectionVisible the copied flag, versionPressVisible the shared error text, ownPhone
 * the owner for queued commands, ownError the loading flag and versionTaps the retry counter.
 * Whoever edits either signature has to keep the two lists in the same order.
 */
@Composable private fun ColumnScope.numberPageContent(onDismiss: () -> Unit, pending: Boolean, blocks: List<SocialOperation>, ownState: MutableState<OwnShumNumber?>, clipboard: ClipboardManager, onNumberPress: () -> Unit, connectionVisible: MutableState<Boolean>, versionPressVisible: MutableState<String?>, scope: CoroutineScope, viewModel: ChatViewModel, ownPhone: String, ownError: MutableState<Boolean>, versionTaps: MutableIntState, blocksState: MutableState<List<ShumNumberBlock>>) {
    // The test tag lets UI tests find the profile card; every other argument goes straight through
    // to NumberCardContent.
    NumberCard(kind = NumberPaperKind.Tag, modifier = Modifier.testTag("shum-number-profile")) { NumberCardContent(pending, blocks, ownState, clipboard, onNumberPress, connectionVisible, versionPressVisible, scope, viewModel, ownPhone, ownError, versionTaps, blocksState) }
    // Closing is always enabled, even while a load or a save is still running.
    ShumSettingsButton(onClick = onDismiss, enabled = true) { Text("Закрыть") }
}

/**
 * The own number page, opened from the profile's number card: the number and its card, loaded again
 * after a retry and whenever the queued actions change; its header leads to the search by number.
 */
@Composable
fun ShumNumberPageDialog(viewModel: ChatViewModel, owner: String, onSearch: () -> Unit, onRecovery: () -> Unit, onDismiss: () -> Unit) {
    // The queued social operations drive two things here: the pending flag passed to the card, and
    // the restart of the load effect below.
    val operations = viewModel.socialOperations.collectAsStateWithLifecycle()
    val submitting = viewModel.socialCommandSubmitting.collectAsStateWithLifecycle()
    // Every value below uses remember, not rememberSaveable, so leaving the composition resets the
    // number, the blocks, the copied flag and any error.
    val own = remember { mutableStateOf<OwnShumNumber?>(null) }
    val blocks = remember { mutableStateOf(emptyList<ShumNumberBlock>()) }
    val copied = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // The card's Retry button only increments this counter. That change of key is what starts the
    // load again.
    val retry = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // The effect restarts when either key changes, and the run in progress is cancelled first. A
    // new or finished queued operation changes operations.value, so after a privacy switch or an
    // unblock the number and the blocks are read again from the view model.
    LaunchedEffect(retry.intValue, operations.value) {
        loading.value = true
        // A CancellationException from a restart is rethrown, so it is never shown as a load
        // error. The finally block clears loading after every run, and the next run sets it again.
        try {
            // The cached number, if there is one, is shown at once, so the card can appear before
            // the full load returns. If loadShumNumber then throws, the cached value stays on
            // screen next to the error.
            viewModel.cachedShumNumber(owner)?.let { own.value = it }
            // Success replaces whatever the cache put in place.
            own.value = viewModel.loadShumNumber(owner)
            // The blocked list is only replaced when the number loaded first, because a throw
            // above skips this line.
            blocks.value = viewModel.shumNumberBlocks()
            // The error is cleared only after a full success, so a failed retry keeps its message
            // and the Retry button stays visible.
            loadError.value = null
        } catch (e: CancellationException) { throw e } catch (e: Exception) { loadError.value = shumNumberErrorText(e) } finally { loading.value = false }
    }
    // NumberPage gets the search button as a header action; pressing it only calls onSearch and
    // does not close this dialog.
    NumberDialog(onDismiss) {
        NumberPage(uiText(R.string.copy_909264a8533c, "Мой шум‑номер"), onDismiss, actions = {
            NumberButton(uiText(R.string.copy_8fd128683d59, "Найти по номеру"), onSearch, Modifier.testTag("shum-number-search"), fullWidth = false)
        }) {
            // The pending flag is true while a command is submitting or any queued operation has
            // no error yet. For example, operations [A without error, B with error] give true, and
            // the privacy switch and unblock buttons stay disabled until A finishes or fails.
            numberPageContent(onDismiss, submitting.value || operations.value.any { it.error == null }, operations.value, own,
                LocalClipboardManager.current, onRecovery, copied, loadError, scope, viewModel, owner, loading, retry, blocks)
        }
    }
}

private fun readOwn(state: MutableState<OwnShumNumber?>): OwnShumNumber? = state.value

private fun readBlocks(state: MutableState<List<ShumNumberBlock>>): List<ShumNumberBlock> = state.value

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readTaps(state: MutableIntState): Int = state.intValue

private fun readError(state: MutableState<String>): String = state.value

private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

private fun readVersionVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeVersionVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Sends the command in the background; a failed send shows a retry message instead.
private fun queue(scope: CoroutineScope, viewModel: ChatViewModel, owner: String, errMsg: MutableState<String?>, command: JSONObject) { scope.launch { try { viewModel.enqueueShumNumberCommand(owner, command) } catch (thr: CancellationException) { throw thr } catch (thr: Exception) { writeError(errMsg, uiText(R.string.copy_6a45d125cf21, "Не удалось сохранить действие. Попробуй ещё раз.")) } } }

// Card body of the number profile: the own number, its copy action, the discoverability
// switch, the error and loading notices, and the list of blocked requests.
@Composable
private fun ColumnScope.NumberCardContent(
    savingNumberPrivacy: Boolean,
    queuedOperations: List<SocialOperation>,
    ownNumberState: MutableState<OwnShumNumber?>,
    clipboard: ClipboardManager,
    startRecovery: () -> Unit,
    copied: MutableState<Boolean>,
    loadError: MutableState<String?>,
    scope: CoroutineScope,
    model: ChatViewModel,
    queueDialogActionTag: String,
    loading: MutableState<Boolean>,
    retryNumber: MutableIntState,
    shumNumberBlocks: MutableState<List<ShumNumberBlock>>,
) {
    // The heading is always shown, even when no number has loaded yet.
    Text(
        "shumIM",
        Modifier.fillMaxWidth(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp),
    )
        // Everything from the digits down to the recovery button appears only once a number is in
        // state, from the cache or from a load. Before that, only the progress, the errors and the
        // blocks can show.
        ownNumberState.value?.let { number ->
                NumberDigits(number.number, Modifier.testTag("own-shum-number"))
                // The hint follows the stored discoverable value, not the switch gesture, so it
                // changes only after a reload.
                Text(
                    if (number.discoverable)
                        uiText(R.string.copy_3c70bdca93c4, "Дай номер друзьям — они найдут тебя в shumIM.")
                    else uiText(R.string.copy_10d49483c5b4, "Твой номер остаётся с тобой, даже если поиск выключен."),
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                // The label switches to the copied text once copyOwnNumber succeeds. The click
                // lambda is remembered per clipboard and number, so a reloaded number object gets
                // a fresh callback.
                NumberButton(
                    if (copied.value) uiText(R.string.copy_89381c0c8124, "Номер скопирован") else uiText(R.string.copy_8517207bd8c8, "Скопировать номер"),
                    remember(clipboard, number) { { copyOwnNumber(clipboard, number, copied, loadError) } },
                    Modifier.testTag("copy-shum-number"),
                    filled = true,
                    fullWidth = true,
                )
                // NumberRule is called with true both here and above the blocked list.
                NumberRule(true)
                // The label takes the remaining width through weight, so the switch keeps its
                // natural size at the end of the row.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(uiText(R.string.copy_57a5f8717f80, "Находить меня по номеру"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The switch shows the loaded value and does not flip by itself. A toggle only
                    // queues a command, and the new position appears after the operations change
                    // reloads the number. For example, with discoverable true, a tap sends
                    // {"kind":"number-privacy","discoverable":false}. It is disabled while saving,
                    // while loading, and while any error text is shown.
                    Switch(
                        checked = number.discoverable,
                        enabled = !savingNumberPrivacy && !loading.value && loadError.value == null,
                        onCheckedChange = remember(scope, model, queueDialogActionTag) {
                            { enabled ->
                                queue(scope, model, queueDialogActionTag, loadError, JSONObject().put("kind","number-privacy").put("discoverable",enabled))
                            }
                        },
                        modifier = Modifier.testTag("shum-number-discoverable"),
                        colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF27292C), checkedTrackColor = Color(0xFFB8D7CB)),
                    )
                }
                // Both texts describe the stored value, like the hint above the copy button.
                Text(
                    if (number.discoverable) {
                        uiText(R.string.copy_0987b5760365, "Добавление в «Свои» — только с твоего согласия.")
                    } else {
                        uiText(R.string.copy_8f625a42f81d, "Поиск выключен. Новые люди не найдут тебя по номеру. Твои «Свои» останутся на месте.")
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Recovery is handed to the caller; this card only calls startRecovery.
                NumberButton(uiText(R.string.copy_f654d725ee86, "Код восстановления"), startRecovery, secondary = true, fullWidth = true, symbol = NumberSymbolKind.Key)
            }
        // The progress tape shows on every run of the load effect, including the runs that follow
        // operation changes.
        if (loading.value) SignalTapeProgress()
        // This notice uses the same pending flag that disables the switch and the unblock buttons.
        if (savingNumberPrivacy) Text(uiText(R.string.copy_2db7acce6bff, "Сохраняем изменение. При отсутствии сети оно дождётся подключения."), style = MaterialTheme.typography.bodySmall)
        // Only failed operations are listed here; pending ones show up only through the saving
        // notice. Each gets its own error text and Retry button.
        queuedOperations.filter { it.error != null }.forEach { operation ->
            Text(socialErrorText(operation.error), color = MaterialTheme.colorScheme.error)
            // Retry removes the failed entry and sends it again by its kind. The remember keys
            // include the operation, so each row keeps a callback for its own entry.
            ShumSettingsButton(remember(scope, model, queueDialogActionTag, operation) { { retrySocialOperation(scope, model, queueDialogActionTag, loadError, operation) } }, secondary = true) { Text("Повторить") }
        }
        // This one state holds load failures, queue failures and copy failures alike. Any of them
        // shows here, and each Retry reloads the number rather than repeating the failed action.
        loadError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // The button is disabled while a load or save is running, so presses cannot stack up
            // restarts.
            ShumSettingsButton(
                remember { { retryNumber.intValue += 1 } },
                enabled = !loading.value && !savingNumberPrivacy,
                secondary = true,
            ) { Text("Повторить") }
        }
        // The section is hidden while the list is empty, which includes the time before the first
        // load.
        if (shumNumberBlocks.value.isNotEmpty()) {
            NumberRule(true)
            // These texts sit between the rule and the rows and appear only together with them.
            Text(uiText(R.string.copy_b05fe276495c, "Заблокированные запросы"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(uiText(R.string.copy_f0cc847ee4a1, "Разблокировка разрешит новые запросы. В «Свои» человек сам не добавится."), style = MaterialTheme.typography.bodySmall)
            // Rows follow the order of the loaded list. Unblocking does not remove a row at once;
            // it disappears when the reload after the operation change returns the new list.
            shumNumberBlocks.value.forEach { blocked ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The second AvatarImage argument is null here, as it is in the search card.
                    AvatarImage(blocked.avatarId, null, Modifier.size(48.dp))
                    // The name takes the remaining width, so long names wrap before the avatar
                    // shrinks.
                    Text(blocked.displayName, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                // Unblocking is disabled while anything is pending, like the switch, so only one
                // number command goes out at a time from this card.
                NumberButton(
                    uiText(R.string.copy_c57a3d4ad315, "Разблокировать"),
                    remember(scope, model, queueDialogActionTag, blocked) {
                        {
                            // The peer is named by its deviceId, and blocked=false lifts the
                            // block. The owner string passed along is the one the page was opened
                            // with.
                            queue(scope, model, queueDialogActionTag, loadError, JSONObject().put("kind","number-block").put("peerDeviceId",blocked.deviceId).put("blocked",false))
                        }
                    },
                    enabled = !savingNumberPrivacy,
                    secondary = true,
                    fullWidth = true,
                )
            }
        }
        // A fixed footer that ends the card whether a number has loaded or not.
        Text(uiText(R.string.copy_d2fcb88ee15a, "Пальто оставь себе :)"), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
}

// Copies the own number to the clipboard; on failure an error text is shown instead.
private fun copyOwnNumber(
    clipboard: ClipboardManager,
    number: OwnShumNumber,
    copied: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // ClipboardManager.setText can throw. Any Exception is caught, so a copy failure never closes
    // the dialog.
    try {
        clipboard.setText(AnnotatedString(number.number))
        // The flag is set only after a successful write.
        copied.value = true
    } catch (e: Exception) {
        // The text goes into the same state as load errors. It therefore shows the page's Retry
        // button, which reloads, and it disables the privacy switch until a reload succeeds.
        error.value = uiText(
            R.string.copy_0ae6297cb662,
            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043d\u043e\u043c\u0435\u0440. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0435\u0449\u0451 \u0440\u0430\u0437."
        )
    }
}

/**
 * The operation is removed by its id from the view model's list, which also drops its error row
 * from the cards.
 */
private fun dismissSocialOperation(viewModel: ChatViewModel, operation: SocialOperation) {
    viewModel.dismissOperation(operation.id)
}

// A retry re-sends the failed command through the path its first send took: number commands
// through the number queue, other social commands straight to the view model.
private fun retrySocialOperation(scope: CoroutineScope, viewModel: ChatViewModel, owner: String, errMsg: MutableState<String?>, operation: SocialOperation) {
    // The dismiss comes first, so the failed row goes away even if the send below fails again.
    dismissSocialOperation(viewModel, operation)
    // The stored command is parsed again from its JSON text, and JSONObject throws on malformed
    // text before anything is sent.
    val command = JSONObject(operation.command)
    // optString returns no "number-" prefix when kind is missing, so such a command goes to
    // socialCommand. For example, "number-contact" goes through queue, while "contact" goes to the
    // view model directly.
    if (command.optString("kind").startsWith("number-")) queue(scope, viewModel, owner, errMsg, command) else viewModel.socialCommand(command)
}

/**
 * Holds every piece of search state at the dialog level and passes it down, so the page and its
 * result card share one set of states for as long as the dialog is in composition.
 */
@Composable
fun ShumNumberSearchDialog(
    viewModel: ChatViewModel,
    owner: String,
    onOpen: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The snapshot lets the result card prefer the stored contact's status and conversation over
    // the search response.
    val snapshot = viewModel.socialSnapshot.collectAsStateWithLifecycle()
    val operations = viewModel.socialOperations.collectAsStateWithLifecycle()
    val submitting = viewModel.socialCommandSubmitting.collectAsStateWithLifecycle()
    // The view model's command error is shown only under an accept that is in progress.
    val commandError = viewModel.socialCommandError.collectAsStateWithLifecycle()
    // Only the query uses rememberSaveable, so it survives recreation while the result, the errors
    // and the flags start over.
    val query = rememberSaveable { mutableStateOf("") }
    val selectedResult = remember { mutableStateOf<ShumNumberProfile?>(null) }
    val showDetails = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val confirmOpen = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val requestSent = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val confirmTarget = remember { mutableStateOf<String?>(null) }
    // The counter is incremented by every edit and read by a search when it starts; see the search
    // button in ShumNumberSearchPage.
    val searchToken = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // This is recomputed on every recomposition from the current query. It is null for input
    // normalizeShumNumber rejects, and in that case the search button does nothing.
    val normalized = normalizeShumNumber(query.value)
    // Busy while a command is submitting, a search runs, or any operation is still pending (no error yet).
    val busy = submitting.value || searching.value || operations.value.any { it.error == null }
    NumberDialog(onDismiss) {
        val keyboard = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        // The lambda is remembered per focus manager and keyboard controller and runs after a
        // search shows a profile.
        val hideKeyboard = remember<() -> Unit>(focusManager, keyboard) {
            {
                // Passing true forces the focus to clear even if a child holds it, and the
                // controller may be null, hence the safe call.
                focusManager.clearFocus(true)
                keyboard?.hide()
            }
        }
        NumberPage(
            uiText(
                R.string.copy_8fd128683d59,
                "\u041d\u0430\u0439\u0442\u0438 \u043f\u043e \u043d\u043e\u043c\u0435\u0440\u0443"
            ),
            onDismiss
        ) {
            // Arguments go by position: onDismiss becomes the settings action, hideKeyboard
            // onSearch, searching the pending flag, showDetails the confirmed flag, searchToken
            // the attempts counter, showScanner the chosen-result flag, requestSent the not-found
            // flag, confirmOpen the peer-search flag, confirmTarget the searched state, normalized
            // the status text, owner the local device id, busy confirmAvailable and commandError
            // the result state.
            ShumNumberSearchPage(
                onDismiss, query, scope, viewModel, hideKeyboard, searching, showDetails, searchToken,
                selectedResult, searchError, showScanner, requestSent, confirmOpen, confirmTarget,
                normalized, owner, snapshot, operations, busy, onOpen, commandError
            )
        }
    }
}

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
    searchedState: MutableState<String?>,
    statusText: String?,
    localDeviceId: String,
    snapshotState: State<SocialSnapshot?>,
    operationsState: State<List<SocialOperation>>,
    confirmAvailable: Boolean,
    onNavigate: (String) -> Unit,
    resultState: State<String?>,
) {
    // By-delegation reads and writes the caller's state objects, so every assignment below changes
    // the dialog's state and recomposes all readers.
    var query by queryState
    var pending by pendingState
    var confirmed by confirmedState
    var attempts by attemptsState
    var localProfile by profileState
    var localError by errorState
    var chosenResult by chosenResultState
    var localNotFound by notFoundState
    // Read-only here; the result card writes this same state when an accept starts.
    val localPeerSearch by peerSearchState
    val snapshot by snapshotState
    val operations by operationsState
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(uiText(R.string.copy_303b67e7ae73, "Шум-номер"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // A composable slot taking a modifier, so one field definition serves both the stacked and
        // the side-by-side layout.
        val searchField: @Composable (Modifier) -> Unit = { fieldModifier ->
            OutlinedTextField(query, {
                // Non-digits are dropped, so typing "12 34-5" stores "12345". The caller's
                // normalized value is then computed from the digits alone.
                query = it.filter(Char::isDigit)
                // Any edit clears the pending flag, confirmation, error, not-found flag, chosen
                // result and profile, and bumps the attempt count, so nothing from an earlier query
                // carries over to the new one.
                pending = false; attempts += 1; confirmed = false; localError = null; localNotFound = false; chosenResult = false; localProfile = null
            }, fieldModifier.testTag("shum-number-search-input"), label = { Text(uiText(R.string.copy_0e60c8cf0916, "–ìÏ¯≥Óıÿ")) },
                placeholder = { Text("00 0000 0000 0000") }, singleLine = true)
        }
        // The click captures the normalized number and the current attempt count. A null number or
        // a search already pending makes the click do nothing.
        val searchAction: @Composable (Modifier) -> Unit = { btnModifier ->
            Button({ val number = statusText; val token = attempts; if (number != null && !pending) { pending = true; scope.launch {
                // searchShumNumber takes two callbacks: the first receives a found profile, the
                // second a Result when nothing is shown. Both act only while attempts still equals
                // the captured token; with token 3, an edit that moves attempts to 4 makes both
                // ignore the answer.
                try { model.searchShumNumber(number, { if (attempts == token) { localProfile = it; onSearch() } }, { result -> if (attempts == token) {
                    // The profile is cleared so the error card's check can pass and show this
                    // result.
                    localProfile = null
                    // A failure uses its mapped error text; a success without a profile uses the
                    // not-found text.
                    localError = result.exceptionOrNull()?.let(::shumNumberErrorText) ?: uiText(R.string.copy_ed1de43581ed, "Номер не нашёлся")
                    // Not-found is true only for a success carrying null, so a failure shows the
                    // offline symbol and the incomplete-search headline instead.
                    localNotFound = result.isSuccess && result.getOrNull() == null
                    chosenResult = false
                } }) } finally { if (attempts == token) pending = false }
            } } }, modifier = btnModifier, enabled = !pending, shape = MaterialTheme.shapes.large) {
                // The spinner replaces the label while pending, and the button is disabled for
                // that time too.
                if (pending) { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onSecondary, strokeWidth = 2.dp) }
                else Text(uiText(R.string.copy_11c76a0939eb, "»˛¢Í"))
            }
        }
        // BoxWithConstraints gives maxWidth here, so the layout can pick stacked or side by side.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // For example, a 320 dp width stacks the controls; a 360 dp width at font scale 1.3
            // stacks them too; a 360 dp width at scale 1.0 puts them in a row with a 112 dp
            // button.
            val wrap = maxWidth < 330.dp || LocalDensity.current.fontScale > 1.15f
            if (wrap) Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { searchField(Modifier.fillMaxWidth()); searchAction(Modifier.fillMaxWidth()) }
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { searchField(Modifier.weight(1f)); searchAction(Modifier.width(112.dp).heightIn(min = 56.dp)) }
        }
        // The error card appears only while no profile is shown, so an error set by the result
        // card's actions shows inside that card instead.
        if (localError != null && localProfile == null) {
            NumberCard(NumberPaperKind.Folded) {
                // The headline follows the not-found flag: not found versus a search that did not
                // complete.
                Text(if (localNotFound) uiText(R.string.copy_ed1de43581ed, "Номер не нашёлся") else uiText(R.string.copy_fe0ca3f1c271, "Поиск не завершён"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // The offline symbol marks failures, not numbers that simply were not found.
                if (!localNotFound) NumberSymbol(NumberSymbolKind.Offline, Modifier.align(Alignment.CenterHorizontally).size(88.dp))
                // The check at the top of this block does not smart-cast a delegated property, so
                // requireNotNull unwraps the value; it cannot throw while that check holds in the
                // same composition.
                Text(requireNotNull(localError), modifier = Modifier.testTag("shum-number-search-error"))
                if (localNotFound) Text(uiText(R.string.copy_ae51593fb6d2, "Проверь цифры или попроси человека включить поиск по номеру."), style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The result card shows for as long as a profile is set; any edit of the query clears it.
        localProfile?.let { resolved ->
            val contact = snapshot?.contacts?.firstOrNull { it.participant.deviceId == resolved.deviceId }
            // For example, if the search gave no status but the snapshot has "pending", the card
            // works from "pending".
            val status = contact?.status ?: resolved.status
            val requestedBy = contact?.requestedBy ?: resolved.requestedBy
            // Only failed operations count. A number-contact for this number always matches; a
            // contact command for this deviceId matches only once the peer-search flag is set,
            // which is the state the accept action writes.
            val operation = operations.firstOrNull { operation ->
                val command = JSONObject(operation.command)
                operation.error != null && ((command.optString("kind") == "number-contact" && command.optString("number") == resolved.number) || (localPeerSearch && command.optString("kind") == "contact" && command.optString("peerDeviceId") == resolved.deviceId))
            }
            // Pending and requested by this device means the request goes out from here. Pending
            // and requested by the other side leaves this false, and the card shows the
            // incoming-request branch.
            val outgoing = status == "pending" && requestedBy == localDeviceId
            NumberCard(NumberPaperKind.Folded) {
                // This calls the private overload with the longer parameter list. Here the accept
                // flag is the peer-search state, and the add flag is the search button's pending
                // state, so while a request is being added the search button also shows its
                // spinner and stays disabled.
                NumberCardContent(outgoing, status, operation, model, resolved, localDeviceId, contact, confirmAvailable, scope, chosenResultState, profileState, onOpenSettings, onNavigate, peerSearchState, pendingState, errorState, resultState)
            }
        }
        // onOpenSettings is the dialog's onDismiss as passed in, so this button closes the search
        // dialog.
        ShumSettingsButton(onOpenSettings, fullWidth = true) {
            Text("Настройки")
        }
    }
}

// Number search input field and its submit button; both start the search through runSearch.
@Composable
internal fun searchField(
    query: MutableState<String>,
    scope: CoroutineScope,
    viewModel: ChatViewModel,
    onDismiss: () -> Unit,
    locked: MutableState<Boolean>,
    searching: MutableState<Boolean>,
    searchId: MutableIntState,
    profile: MutableState<ShumNumberProfile?>,
    error: MutableState<String?>,
    showProfile: MutableState<Boolean>,
    retried: MutableState<Boolean>,
    done: MutableState<Boolean>,
    searchJob: MutableState<Job?>,
    fieldModifier: Modifier,
) {
    // Only the keyboard's search action starts a search from this field; the submit button calls
    // runSearch on its own.
    OutlinedTextField(
        value = query.value,
        onValueChange = { text ->
            // Editing the query cancels any running search and clears the previous result.
            if (text.length <= 64) {
                // Incrementing the id makes callbacks from a running search ignore their result,
                // even if the cancel below does not reach them in time.
                searchId.intValue += 1
                // The job is cancelled too, so the previous request does not keep running in the
                // background.
                searchJob.value?.cancel()
                // Clearing searching here lets a new search start at once, because runSearch
                // refuses while it is true.
                searching.value = false
                query.value = text
                profile.value = null
                showProfile.value = false
                error.value = null
                // retried is reset, so the next failure labels the button for a retry again.
                retried.value = false
                // done is cleared so that only a search completed for the current text can set it.
                done.value = false
            } else {
                // Over 64 characters the edit is rejected, so pasting 70 characters keeps the
                // previous query and only shows this message.
                error.value = uiText(R.string.copy_dc1a01e19a4b, "Введи шум‑номер из 9 цифр.")
            }
        },
        modifier = fieldModifier.testTag("shum-number-search-input"),
        enabled = !locked.value,
        placeholder = { Text("000 000 000") },
        visualTransformation = NumberInputTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = {
            runSearch(scope, query, searching, locked, searchId, profile, error, showProfile, retried, done, viewModel, searchJob, onDismiss)
        }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = numberPaper,
            unfocusedContainerColor = numberPaper,
        ),
    )
}

/**
 * A submit button paired with searchField; it shares all of that field's states and starts
 * searches through runSearch.
 */
@Composable
internal fun submitButton(
    normalizedQuery: String?,
    query: MutableState<String>,
    scope: CoroutineScope,
    viewModel: ChatViewModel,
    onDismiss: () -> Unit,
    searching: MutableState<Boolean>,
    error: MutableState<String?>,
    retried: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    searchId: MutableIntState,
    profile: MutableState<ShumNumberProfile?>,
    showProfile: MutableState<Boolean>,
    done: MutableState<Boolean>,
    searchJob: MutableState<Job?>,
    buttonModifier: Modifier,
) {
    // For example, after the first failure the error is set and retried is false, so the label
    // offers a retry. Pressing it sets retried, and if that search fails too the label goes back
    // to the plain search text.
    val mainText = when {
        searching.value -> uiText(R.string.copy_68ce23722640, "Ищем…")
        error.value != null && !retried.value -> uiText(R.string.copy_5189135a6110, "Повторить")
        else -> uiText(R.string.copy_be6156b8e4de, "Найти")
    }
    // Enabled only for a query that normalizes and while not locked. A search already running is
    // refused inside runSearch rather than by disabling the button.
    NumberButton(mainText, onClick = { runSearch(scope, query, searching, locked, searchId, profile, error, showProfile, retried, done, viewModel, searchJob, onDismiss) }, modifier = buttonModifier.testTag("shum-number-search-submit"), enabled = normalizedQuery != null && !locked.value, loading = searching.value)
}

// Content of the card for a found number in the search dialog: the headline,
// avatar, name, number and the action for the current relationship state.
@Composable
private fun ColumnScope.NumberCardContent(
    sent: Boolean,
    status: String?,
    operation: SocialOperation?,
    model: ChatViewModel,
    profile: ShumNumberProfile,
    myDeviceId: String,
    contact: PersonalContact?,
    busy: Boolean,
    scope: CoroutineScope,
    saved: MutableState<Boolean>,
    retrying: MutableState<ShumNumberProfile?>,
    onDismiss: () -> Unit,
    onOpenConversation: (String) -> Unit,
    accepting: MutableState<Boolean>,
    adding: MutableState<Boolean>,
    searchError: MutableState<String?>,
    errorText: State<String?>,
) {
    // The title checks in this order: a sent request, then accepted, then pending (which is
    // incoming here, since sent is false), then a request saved on this device, then a plain found
    // contact.
    val title = if (sent) {
        uiText(R.string.copy_85663c7ba150, "Запрос отправлен")
    } else if (status == "accepted") {
        uiText(R.string.copy_ae1f53abd8c3, "Вы уже свои")
    } else if (status == "pending") {
        uiText(R.string.copy_ab5da1d534a1, "Тебя зовут в «Свои»")
    } else if (saved.value) {
        uiText(R.string.copy_6835c1f0baf4, "Запрос сохранён")
    } else {
        uiText(R.string.copy_3c9280508c16, "Нашёлся свой")
    }
    Text(
        title,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall,
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The profile's avatar at 64 dp; the name and number fill the rest of the row.
        AvatarImage(profile.avatarId, null, Modifier.size(64.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                profile.displayName,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // The number is formatted for display, while the stored value and commands keep the
            // unformatted number.
            Text(
                formatShumNumber(profile.number),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // The rule separates the identity block from the action area below.
    NumberRule()
    when {
        // A failed operation comes first and hides every other action, even on the user's own
        // number, until the retry dismisses it.
        operation != null -> {
            // A failed operation shows its error and a button to handle it.
            Text(
                socialErrorText(operation.error),
                color = MaterialTheme.colorScheme.error,
            )
            // Retry passes myDeviceId as the owner for number commands and writes any queue
            // failure into the search error shown under the card.
            ShumSettingsButton(
                onClick = {
                    retrySocialOperation(scope, model, myDeviceId, searchError, operation)
                },
                primary = true,
            ) {
                Text("Повторить")
            }
        }
        // Searching the user's own number shows only a note, with no add or accept action.
        profile.deviceId == myDeviceId ->
            Text(uiText(R.string.copy_52560b06d51f, "Это твой номер"))
        // An accepted contact gets an open-chat button only when the stored contact carries a
        // conversationId; without one this branch shows nothing.
        status == "accepted" -> {
            val targetConversationId = contact?.conversationId
            if (targetConversationId != null) {
                // The dialog is dismissed before navigating, so the chat opens without the dialog
                // on top.
                NumberButton(
                    uiText(R.string.copy_e6463e399d9d, "Открыть чат"),
                    onClick = {
                        onDismiss()
                        onOpenConversation(targetConversationId)
                    },
                )
            }
        }
        // This branch is reached only when there is no failed operation, the number is not the
        // user's own, the status is not accepted, and no request is saved or sent from here.
        !saved.value && !sent -> {
            when (status) {
                "pending" -> {
                    // They asked for us: the action is answering their request.
                    val prompt = if (accepting.value && busy) {
                        // The in-progress label needs both the accept flag and busy, so after the
                        // queue empties the label returns even though the flag stays set.
                        uiText(R.string.copy_5787e7608fec, "Принимаем…")
                    } else {
                        uiText(R.string.copy_f03c7e4857ec, "Принять запрос")
                    }
                    // Disabled while anything is busy, including a search or any pending social
                    // operation.
                    NumberButton(
                        text = prompt,
                        enabled = !busy,
                        loading = accepting.value && busy,
                        onClick = { acceptContactAction(model, profile, contact, accepting) },
                    )
                    Text(
                        uiText(R.string.copy_f3ce1150a1b5, "Вы станете «Своими» после твоего согласия."),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    // Not saved at all: the only action is to send the request.
                    val prompt = if (adding.value) {
                        uiText(R.string.copy_899dce11fb2c, "Отправляем…")
                    } else {
                        uiText(R.string.copy_ca3dc08a4933, "Добавить в «Свои»")
                    }
                    // Tapping sets the adding flag and starts the send. The button is disabled
                    // while busy, so it cannot be pressed again while the request is still
                    // pending.
                    NumberButton(
                        text = prompt,
                        enabled = !busy,
                        loading = adding.value,
                        onClick = {
                            onAddClick(
                                scope, adding, model, myDeviceId, profile, contact, saved,
                                searchError,
                            )
                        },
                        modifier = Modifier.testTag("shum-number-add-contact"),
                    )
                    Text(
                        uiText(R.string.copy_9a516dc5790a, "Человек получит запрос. Вы станете «Своими», когда он согласится."),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        else -> {
            // The request is saved and the card waits for the recipient.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A clock symbol marks the request as waiting.
                NumberSymbol(NumberSymbolKind.Clock, Modifier.size(30.dp))
                Text(
                    if (sent) {
                        uiText(R.string.copy_07845ee4a17f, "Запрос сохранён. Ждём подтверждения.")
                    } else {
                        uiText(R.string.copy_f9b761c1b316, "Запрос сохранён на телефоне. Отправим, когда появится связь.")
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    // Errors from adding, retrying or queueing show under the actions while the card stays
    // visible.
    searchError.value?.let {
        Text(
            it,
            modifier = Modifier.testTag("shum-number-search-error"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The view model's command error is shown only after an accept was started here, so errors
    // from unrelated commands stay out of this card.
    if (accepting.value) {
        errorText.value?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
        }
    }
}

// Small state accessors and actions used by the ShumNumber search and profile dialogs.
private fun searchQuery(state: State<String>) = state.value
private fun searchOperations(state: State<List<SocialOperation>>) = state.value
private fun isSearching(state: State<Boolean>) = state.value
private fun setSearchJob(state: MutableState<Job?>, value: Job?) { state.value = value }
private fun setSelectedProfile(state: MutableState<ShumNumberProfile?>, value: ShumNumberProfile?) { state.value = value }
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun currentSnapshot(state: State<SocialSnapshot?>) = state.value
private fun setOwnNumber(state: MutableState<OwnShumNumber?>, value: OwnShumNumber?) { state.value = value }
private fun setBlocks(state: MutableState<List<ShumNumberBlock>>, value: List<ShumNumberBlock>) { state.value = value }
private fun isProfileLoading(state: State<Boolean>) = state.value
private fun profileOperations(state: State<List<SocialOperation>>) = state.value
private fun setProfileTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun setProfileQuery(state: MutableState<String>, value: String) { state.value = value }

// Starts a search probe for the peer once; the busy flag blocks repeated starts until the probe finishes.
private fun startSearchAction(
    scope: CoroutineScope, operationType: MutableState<Boolean>, model: ChatViewModel, peerId: String,
    profile: ShumNumberProfile?, existingContact: PersonalContact?, searchJob: MutableState<Job?>, searchError: MutableState<String?>,
) {
    if (isBusy(operationType)) return
    setBusy(operationType, true)
    scope.launch {
        try {
            val own = runCatching { model.loadPrivateReference("own_shumnumber", timeoutMs = 10_000).getString("reference") }.getOrElse {
                setSearchError(searchError, shumNumberErrorText(it)); setBusy(operationType, false); return@launch
            }
            val probe = JSONObject().put("kind", "shumnumber").put("action", "search").put("peerDeviceId", peerId).put("searchReference", own).put("baseRevision", existingContact?.revision ?: 0).put("revision", profile?.revision ?: 0)
            runCatching { model.socialCommandAwait(probe, 18_000, actionType = "probe.start") }.onFailure { setSearchError(searchError, shumNumberErrorText(it)); setBusy(operationType, false); return@launch }
            val job = launch {
                try {
                    val outcome = model.awaitShumProbeOutcomeForUi(peerId, 80_000)
                    setSearchError(searchError, null)
                    if (outcome.state == "available" && existingContact != null) {
                        val accept = JSONObject().put("kind", "contact").put("action", "accept").put("peerDeviceId", outcome.peerDeviceId).put("localDeviceId", outcome.localDeviceId).put("baseRevision", outcome.baseRevision).put("revision", outcome.revision)
                        runCatching { model.socialCommandAwait(accept, 18_000, actionType = "contact.accept_response") }
                    }
                } catch (e: Exception) { setSearchError(searchError, shumNumberErrorText(e)) } finally { setBusy(operationType, false); setSearchJob(searchJob, null) }
            }
            setSearchJob(searchJob, job)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { setSearchError(searchError, shumNumberErrorText(e)); setBusy(operationType, false) }
    }
}
private fun setSearchError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSearchCounter(state: MutableIntState, value: Int) { state.intValue = value }
private fun setSearchOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isBusy(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setAccepting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Queues the request for the found number; sendShumNumberSearch marks it saved and clears adding.
private fun onAddClick(
    scope: CoroutineScope, adding: MutableState<Boolean>, model: ChatViewModel, myDeviceId: String,
    profile: ShumNumberProfile, contact: PersonalContact?, saved: MutableState<Boolean>, searchError: MutableState<String?>,
) {
    // The flag is set before launch, so the spinner shows on the same frame as the tap.
    adding.value = true
    // The scope comes from rememberCoroutineScope in the dialog, so closing the dialog cancels the
    // send.
    scope.launch { sendShumNumberSearch(model, myDeviceId, profile, contact, saved, searchError, adding) }
}

// Looks up the normalized query. Only the search started under the current searchId writes its
// result, so an edit made meanwhile (which bumps searchId) discards it.
private fun runSearch(
    scope: CoroutineScope, query: MutableState<String>, searching: MutableState<Boolean>, locked: MutableState<Boolean>,
    searchId: MutableIntState, profile: MutableState<ShumNumberProfile?>, error: MutableState<String?>,
    showProfile: MutableState<Boolean>, retried: MutableState<Boolean>, done: MutableState<Boolean>,
    viewModel: ChatViewModel, searchJob: MutableState<Job?>, onDismiss: () -> Unit,
) {
    // The query is normalized again at press time, so the latest text is used even if the button
    // was drawn with older input.
    val number = normalizeShumNumber(query.value)
    // A search is refused when the number is invalid, while another one is running, or while the
    // field is locked.
    if (number == null || searching.value || locked.value) return
    // The id at start is what every callback below compares against.
    val id = searchId.intValue
    // A search started while an error shows is the retry, after which the button label returns to "Найти".
    retried.value = error.value != null
    // The old error is cleared before the request, so a running search never shows the previous
    // failure.
    error.value = null
    searching.value = true
    // The job is stored so that an edit in searchField can cancel it.
    searchJob.value = scope.launch {
        try {
            // A found profile is stored and opened only if no edit happened since the start. The
            // second callback maps a failure to its text and anything else to the not-found text.
            viewModel.searchShumNumber(number, { if (searchId.intValue == id) { profile.value = it; showProfile.value = true } }) { result ->
                if (searchId.intValue == id) error.value = result.exceptionOrNull()?.let(::shumNumberErrorText) ?: uiText(R.string.copy_ed1de43581ed, "Номер не нашёлся")
            }
            // done is set after searchShumNumber returns, and only for a search that is still
            // current.
            if (searchId.intValue == id) done.value = true
        } finally {
            // The finally runs on cancellation too, but it clears searching only for the current
            // id, so it cannot clear the flag of a newer search.
            if (searchId.intValue == id) searching.value = false
        }
    }
}

/**
 * Sets the accept flag and sends the accept at once, without waiting for a result. Failures come
 * back through the view model's operations and command error, which the result card shows.
 */
private fun acceptContactAction(model: ChatViewModel, profile: ShumNumberProfile, existingContact: PersonalContact?, accepting: MutableState<Boolean>) {
    setAccepting(accepting, true)
    // The stored contact's revision is preferred. For example, contact revision 7 and profile
    // revision 5 send 7; with no stored contact, 5 is sent.
    val revision = if (existingContact != null) existingContact.revision else profile.revision
    val command = JSONObject().put("kind", "contact").put("action", "accept").put("peerDeviceId", profile.deviceId).put("revision", revision)
    // Sent directly through socialCommand, not through the number queue, so a failure appears as a
    // "contact" operation, which the result card matches by peerDeviceId.
    model.socialCommand(command)
}
