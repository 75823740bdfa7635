/*
 * Draws the nearby-connection screens: a full-screen Compose dialog with a header and one
 * scrolling page picked from NearbyPage. On these pages the user starts or stops phone-to-phone
 * links and helper meetings, picks and prepares chats, reviews their relay queue and reads help.
 * NearbyConnectionDialog keeps the page name in saveable state and the id of a relay item awaiting
 * cancel confirmation in remembered state. Navigation rows and back write the page name; a queue
 * cancel row writes the id, which brings up the confirmation. NearbyConnectionBody and
 * NearbyConnectionPanel give a second layout driven by MutableState holders the caller owns. Both
 * layouts share the hero, switch, hint and readiness-label helpers further down.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.DateFormat
import java.util.Date
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Thin reader for the page holder, which stores a NearbyPage name as a String.
 */
private fun currentState(state: MutableState<String>): String = state.value

/**
 * Thin reader for the relay holder, which stores the id of the own item picked for cancel
 * confirmation, or null.
 */
private fun currentRelay(state: MutableState<String?>): String? = state.value

/**
 * goTo is the only caller shown, and it always passes a NearbyPage name, so the holder stays
 * parsable as a page.
 */
private fun setPageState(state: MutableState<String>, value: String) { state.value = value }

/**
 * The panel's cancel rows store an item id here; every exit from the body's confirmation stores
 * null.
 */
private fun setRelayState(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * onItemClicked uses this to clear the selection once the item id has been handed on.
 */
private fun setDialogSelection(state: MutableState<String?>, value: String?) { state.value = value }

// The cancel goes out first; the confirmation then closes.
private fun cancelRelayAction(block: (NearbyRelayPanel.Item) -> Unit, item: NearbyRelayPanel.Item, state: MutableState<String?>) { block(item); setRelayState(state, null) }

// The panel of the NearbyConnectionBody variant: one page at a time, the same rows and texts as the dialog.
@Composable
private fun NearbyConnectionPanel(
    page: NearbyPage, hasHelpers: Boolean, onClose: () -> Unit, state: MutableState<String>,
    connected: Boolean, code: String, discovering: Boolean, advertising: Boolean, peerName: String, canStart: Boolean,
    onStart: () -> Unit, onStop: () -> Unit,
    helperReadiness: NearbyHelperReadiness, helperEnabled: Boolean?, onHelperEnabledChange: (Boolean) -> Unit,
    helperAllowed: Boolean?, onHelperAllowedChange: (Boolean) -> Unit, busy: Boolean, helperHits: Boolean, forwardingReady: Boolean,
    chatReadiness: NearbyChatReadiness, onOpenChat: () -> Unit, hasChat: Boolean, onDiscover: () -> Unit,
    onRefresh: () -> Unit, message: String, peers: List<*>, onRetry: () -> Unit, relayPanel: NearbyRelayPanel?,
    relayEnabled: Boolean, relayVisible: Boolean, onRelayAction: (NearbyRelayPanel.Item) -> Unit, relayState: MutableState<String?>,
) {
    // One flag covers searching, advertising and connected. It picks the hero's on/off state, the
    // connection title, stop versus connect, and whether retry-search appears.
    val running = discovering || advertising || connected
    // verticalScroll sits after the system-bar paddings and before the 17 dp padding, so the inner
    // inset scrolls with the content. The test tag carries the page name in lower case, e.g.
    // nearby-page-queue.
    Column(
        Modifier.fillMaxSize().background(numberBackground).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(17.dp).testTag("nearby-page-${page.name.lowercase()}"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The system back key in NearbyConnectionBody also calls back with the same arguments, so
        // both always land on the same page.
        IconButton({ back(page, hasHelpers, onClose, state) }, Modifier.testTag("nearby-page-back")) { Icon(ShumIcons.Back, uiText(R.string.copy_1a9fb1f3cf8e, "Назад")) }
        // DIRECT, PEOPLE and PREPARATION have no branch of their own here; all three fall into the
        // connection view under else.
        when (page) {
            NearbyPage.HOME -> {
                // The title switches to the helper-search wording while helperHits is set. The
                // body is the helper readiness label, and running turns the hero's on/off label
                // on.
                NearbyHero(if (helperHits) uiText(R.string.copy_2bf0d006cf30, "Ищем помощников") else uiText(R.string.copy_6a10e1d39d66, "Связь через людей"), helperReadiness.helperLabel(), running, message, busy)
                NearbyOptions(helperEnabled, onHelperEnabledChange, helperAllowed, onHelperAllowedChange, busy)
                // The relay readiness line appears only when the caller reports forwarding as
                // ready.
                if (forwardingReady) Text(chatReadiness.relayLabel(), color = SettingsGreen)
                SettingsCard {
                    ShumActionRow(uiText(R.string.copy_4aee528d8939, "Связаться напрямую"), ShumIcons.Phone, { goTo(state, NearbyPage.DIRECT) }, testTag = "nearby-open-direct")
                    // The queue entry is offered only when relayVisible is set; the direct and
                    // help entries always show.
                    if (relayVisible) ShumActionRow(uiText(R.string.copy_df8f4838abb7, "Мои передачи"), ShumIcons.Envelope, { goTo(state, NearbyPage.QUEUE) }, testTag = "nearby-open-queue")
                    ShumActionRow(uiText(R.string.copy_b9f1fffef424, "Как это работает"), ShumIcons.Help, { goTo(state, NearbyPage.HELP) }, testTag = "nearby-open-help")
                }
            }
            // forEach returns Unit, so the elvis branch runs only when relayPanel or its own list
            // is null. A null panel gives just the retry button; an empty list draws no rows and
            // no button.
            NearbyPage.QUEUE -> relayPanel?.own?.forEach { item -> SettingsCard(modifier = Modifier.testTag("relay-item-${item.id}")) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(item.recipient, fontWeight = FontWeight.Bold)
                    Text(item.preview)
                    // The item's state text doubles as its action row. Tapping passes the whole
                    // item to onRelayAction, and the row works only while relay is enabled and
                    // nothing is busy.
                    ShumActionRow(item.state, ShumIcons.Network, { onRelayAction(item) }, enabled = relayEnabled && !busy, testTag = "relay-action-${item.id}")
                    // Cancelling only opens the confirmation that NearbyConnectionBody draws for relayState.
                    if (item.canCancel) ShumActionRow(uiText(R.string.copy_d77544f45055, "Остановить эстафету"), ShumIcons.Stop, { setRelayState(relayState, item.id) }, enabled = relayEnabled && !busy, destructive = true, testTag = "relay-cancel-${item.id}")
                }
            } } ?: ShumButton(uiText(R.string.copy_5189135a6110, "Повторить"), onRetry, enabled = !busy)
            // The help page here is only the shared schemes, without the extra notes the dialog
            // adds.
            NearbyPage.HELP -> NearbyHelpSchemes()
            else -> {
                // Title priority: connected, then running, then idle. The body is always the
                // chat's direct hint.
                NearbyHero(
                    if (connected) uiText(R.string.copy_0de0dad52d29, "Вы соединены") else if (running) uiText(R.string.copy_67b645ec2cef, "Соединяемся") else uiText(R.string.copy_09b0b91c6f82, "Телефон к телефону"),
                    chatReadiness.directHint(), running, message, busy
                )
                // Peer name and code are joined by a middle dot, and only shown once connected.
                if (connected) Text("$peerName · $code", modifier = Modifier.testTag("nearby-peer"))
                // The peer list is untyped, so each entry is shown through its toString.
                peers.forEach { Text(it.toString(), color = SettingsMuted) }
                // While running only the stop button shows. Otherwise the connect button shows,
                // enabled when canStart is set and nothing is busy.
                if (running) ShumButton(uiText(R.string.copy_1665372b5e5a, "Остановить поиск"), onStop, ShumIcons.Stop, testTag = "nearby-stop")
                else ShumButton(uiText(R.string.copy_7d70d05a1dc6, "Подключиться сейчас"), onStart, ShumIcons.Phone, canStart && !busy, testTag = "nearby-connect")
                // Retry-search is offered only when idle and disabled while busy.
                if (!running) ShumButton(uiText(R.string.copy_c2b493e0f8bd, "Повторить поиск"), onDiscover, ShumIcons.Network, !busy, secondary = true)
                // Refresh is always shown and never disabled, even while busy.
                ShumButton(uiText(R.string.copy_603e460bf59c, "Обновить"), onRefresh, secondary = true)
                if (hasChat) ShumButton(uiText(R.string.copy_891bfe8103c6, "К переписке"), onOpenChat, secondary = true, testTag = "nearby-dismiss")
            }
        }
    }
}

/**
 * Navigation stores the enum name rather than the enum, to match the String holder the caller
 * owns.
 */
private fun goTo(state: MutableState<String>, page: NearbyPage) { setPageState(state, page.name) }

// Steps back towards the first page of the dialog, or closes the dialog when it is already there.
private fun back(page: NearbyPage, hasHelpers: Boolean, onClose: () -> Unit, state: MutableState<String>) {
    // Worked cases: HOME always closes. With helpers, every other page goes to HOME. Without
    // helpers, DIRECT also closes and PEOPLE, QUEUE, PREPARATION or HELP go to DIRECT.
    if (page == NearbyPage.HOME || (!hasHelpers && page == NearbyPage.DIRECT)) onClose() else goTo(state, if (hasHelpers) NearbyPage.HOME else NearbyPage.DIRECT)
}

/**
 * Wraps the panel in NumberDesign, sends the system back key through back, and overlays the cancel
 * confirmation. The caller supplies confirmCancel, and the dialog shows whenever it is non-null.
 * Dismissing, confirming and continuing only write null to relayState, so the dialog goes away
 * once the caller passes null for confirmCancel again.
 */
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
    // The system back key follows the same page rules as the panel's back button.
    BackHandler { back(page, hasHelpers, onClose, state) }
    // Every other argument passes straight through; relayState goes in so the panel's cancel rows
    // can set it.
    NumberDesign { NearbyConnectionPanel(page, hasHelpers, onClose, state, connected, code, discovering, advertising, peerName, canStart, onStart, onStop, helperReadiness, helperEnabled, onHelperEnabledChange, helperAllowed, onHelperAllowedChange, busy, helperHits, forwardingReady, chatReadiness, onOpenChat, hasChat, onDiscover, onRefresh, message, peers, onRetry, relayPanel, relayEnabled, relayVisible, onRelayAction, relayState) }
    if (confirmCancel != null) {
        // While busy the dialog cannot be dismissed and neither button below is enabled.
        ShumPanelDialog(uiText(R.string.copy_9ab200fdc090, "Остановить эстафету?"), { setRelayState(relayState, null) }, ShumIcons.Stop, dismissEnabled = !busy) {
            Text(uiText(R.string.copy_2871e93c9d05, "Отмена дойдёт до помощников при следующей встрече. Уже полученное у собеседника не исчезнет. Обычная отправка через интернет продолжится."))
            // cancelRelayAction hands the item to onCancelRelay first and clears relayState after.
            ShumButton(uiText(R.string.copy_d77544f45055, "Остановить эстафету"), { cancelRelayAction(onCancelRelay, confirmCancel, relayState) }, ShumIcons.Stop, enabled = !busy, destructive = true, testTag = "relay-confirm-cancel")
            ShumButton(uiText(R.string.copy_00ca5c1f3e77, "Продолжить эстафету"), { setRelayState(relayState, null) }, enabled = !busy, primary = true)
        }
    }
}

/**
 * Public entry: a full-screen dialog over the NearbyPage pages. The start page is HOME when
 * chooseChat is set, else DIRECT. initialPage only seeds the first composition; after that the
 * saved page name wins. A null onStartHelpers, onWait or onPrepareInternet hides its button. A
 * null onChatChoice leaves chat rows disabled. optionLocked disables both option switches, the
 * queue's cancel rows and the prepare button.
 */
@Composable fun NearbyConnectionDialog(chatTitle: String, chooseChat: Boolean = false, relay: Boolean = false, optionLocked: Boolean = true, active: Boolean = false, running: Boolean = false, connected: Boolean = false, waiting: Boolean = false, optionA: Boolean? = null, optionB: Boolean? = null, onOptionA: ((Boolean) -> Unit)? = null, onOptionB: ((Boolean) -> Unit)? = null, busy: Boolean = false, checking: Boolean = false, permanentError: String? = null, directReadiness: NearbyChatReadiness? = null, canConnect: Boolean = true, canStartHelpers: Boolean = true, onTurn: () -> Unit, onStop: () -> Unit, onStartHelpers: (() -> Unit)? = null, onWait: (() -> Unit)? = null, onLoadChats: (() -> Unit)? = null, onPrepareInternet: (() -> Unit)? = null, errorText: String? = null, chatChoices: List<NearbyChatChoice>? = null, onChatChoice: ((NearbyChatChoice) -> Unit)? = null, onDismiss: () -> Unit, helperReadiness: NearbyHelperReadiness? = null, relayPanel: NearbyRelayPanel? = null, initialPage: NearbyPage = NearbyPage.HOME, onCancelRelay: ((NearbyRelayPanel.Item) -> Unit)? = null) {
    // The page is stored as its enum name so rememberSaveable can keep it across recreation.
    // valueOf below turns it back; only go and the initial page write it, so it is always a valid
    // entry.
    var pageName by rememberSaveable { mutableStateOf(initialPage.name) }
    // Plain remember: a pending cancel confirmation is dropped on recreation, while the page is
    // kept.
    var pendingCancelId by remember { mutableStateOf<String?>(null) }
    // Parsed on each recomposition, so every read below follows the latest pageName.
    val page = NearbyPage.valueOf(pageName)
    fun go(target: NearbyPage) { pageName = target.name }
    // Back from any other page jumps straight to the start page, not to the page seen before; back
    // on the start page dismisses. E.g. with chooseChat false, QUEUE goes to DIRECT, HOME goes to
    // DIRECT, and DIRECT calls onDismiss.
    fun back() {
        val start = if (chooseChat) NearbyPage.HOME else NearbyPage.DIRECT
        if (page == start) onDismiss() else go(start)
    }
    // Outside taps and the system back key arrive as onDismissRequest and take the same path as
    // the header's back button. Platform default width is off so the content can span the screen.
    Dialog(onDismissRequest = ::back, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(numberBackground).imePadding()) {
            Column(Modifier.fillMaxWidth().background(numberPaper).statusBarsPadding()) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = ::back,
                        modifier = Modifier.size(48.dp).testTag("nearby-page-back").semantics {
                            contentDescription = uiText(R.string.copy_1a9fb1f3cf8e, "Назад")
                        }
                    ) { Icon(ShumIcons.Back, contentDescription = null) }
                    // Weight gives the titles all the width between the 48 dp back button and the
                    // 30 dp icon.
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text(
                            when (page) {
                                NearbyPage.HOME -> uiText(R.string.copy_c5d3ec1e97b4, "Шум рядом")
                                NearbyPage.DIRECT -> if (relay) uiText(R.string.copy_71155ecce34a, "Передача рядом") else uiText(R.string.copy_a672e5372a16, "Напрямую")
                                NearbyPage.PEOPLE -> uiText(R.string.copy_ba8e128ec092, "С кем связаться?")
                                NearbyPage.QUEUE -> uiText(R.string.copy_df8f4838abb7, "Мои передачи")
                                NearbyPage.PREPARATION -> uiText(R.string.copy_5ea5c68f20d4, "Подготовка")
                                NearbyPage.HELP -> uiText(R.string.copy_b9f1fffef424, "Как это работает")
                            },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        // DIRECT shows the chat title as its subtitle; every other page shows the
                        // offline tagline.
                        Text(
                            if (page == NearbyPage.DIRECT) chatTitle else uiText(R.string.copy_db7a0e23a115, "Без интернета. Через людей."),
                            color = SettingsMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Icon(painterResource(R.drawable.ic_nearby_notification), null, Modifier.size(30.dp))
                }
                HorizontalDivider(thickness = 1.5.dp, color = numberInk)
            }
            // Each page keeps its own scroll position.
            val scrollState = key(pageName) { rememberScrollState() }
            // scrollState is keyed by the page name and replaced whenever the page changes, so a
            // newly shown page does not inherit the previous page's offset. widthIn caps the
            // column at 520 dp and align centres it on wide screens.
            Column(
                Modifier.weight(1f).widthIn(max = 520.dp).fillMaxWidth().align(Alignment.CenterHorizontally)
                    .navigationBarsPadding().verticalScroll(scrollState).padding(17.dp)
                    .testTag("nearby-page-${page.name.lowercase()}"),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (page) {
                    // running is passed as the hero's active flag and permanentError as its
                    // status. With no error nothing appears beneath the text; with one, the on/off
                    // label also appears above the title.
                    NearbyPage.HOME -> {
                        NearbyHero(
                            if (active) uiText(R.string.copy_2bf0d006cf30, "Ищем помощников") else if (running) uiText(R.string.copy_c7d641b5fdff, "Связь рядом работает") else uiText(R.string.copy_6a10e1d39d66, "Связь через людей"),
                            if (active) uiText(R.string.copy_055f4bf203f8, "При подходящей встрече подготовленные сообщения поедут дальше. Можно вернуться к своим делам.") else uiText(R.string.copy_9ae13aee957f, "Рядом может быть свой человек или незнакомый помощник. Сообщение поедет дальше зашифрованным."),
                            running,
                            permanentError,
                            busy
                        )
                        // While running only a stop button shows, worded for meetings when active.
                        // When idle, the start-meetings button appears only if onStartHelpers is
                        // given, and is enabled by canStartHelpers.
                        if (running) {
                            ShumButton(if (active) uiText(R.string.copy_b97b6a5faf52, "Остановить встречи") else uiText(R.string.copy_5e3926d5ab91, "Остановить связь"), onStop, ShumIcons.Stop, testTag = "nearby-stop")
                        } else {
                            onStartHelpers?.let { ShumButton(uiText(R.string.copy_90f14de282c9, "Включить встречи"), it, ShumIcons.Network, canStartHelpers, testTag = "nearby-helpers") }
                        }
                        // A running link points the user to the notification. When idle the line
                        // is the helper readiness label, which reads as still checking while
                        // helperReadiness is null.
                        Text(
                            if (running) uiText(R.string.copy_bd44ae18e2f8, "Отключить можно здесь или в тихом уведомлении.") else helperReadiness.helperLabel(),
                            color = SettingsMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The search-limit hint is shown only while idle.
                        if (!running) Text(uiText(R.string.copy_b64b148fc94d, "Поиск с паузами · до 10 минут"), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                        SettingsCard {
                            // The subtitle counts own relay items, e.g. two own items fill the
                            // placeholder with 2. While relayPanel is null the subtitle says the
                            // queue is still being checked.
                            ShumActionRow(
                                uiText(R.string.copy_df8f4838abb7, "Мои передачи"),
                                ShumIcons.Envelope,
                                { go(NearbyPage.QUEUE) },
                                relayPanel?.let { uiText(R.string.copy_61f71506cb5c, "Передач: {0}", it.own.size) } ?: uiText(R.string.copy_f626784a7582, "Проверяем очередь…"),
                                testTag = "nearby-open-queue"
                            )
                            HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                            // relay picks the wording; chooseChat picks the target. With
                            // chooseChat, onLoadChats is called before PEOPLE opens, so that page
                            // can show its loading state. Without it the row goes to DIRECT.
                            ShumActionRow(
                                if (relay) uiText(R.string.copy_81df3c389c4e, "Подготовить чат") else uiText(R.string.copy_4aee528d8939, "Связаться напрямую"),
                                ShumIcons.Phone,
                                {
                                    if (chooseChat) {
                                        onLoadChats?.invoke()
                                        go(NearbyPage.PEOPLE)
                                    } else {
                                        go(NearbyPage.DIRECT)
                                    }
                                },
                                if (relay) uiText(R.string.copy_e68c02c517ea, "Личные сообщения без интернета") else uiText(R.string.copy_7165b276f710, "С человеком поблизости"),
                                testTag = "nearby-open-direct"
                            )
                        }
                        SettingsSectionLabel(uiText(R.string.copy_cca0fec3dbd8, "КАК ПЕРЕДАЁМ"))
                        // On this dialog optionLocked, not busy, is what disables the switches.
                        NearbyOptions(optionA, onOptionA, optionB, onOptionB, optionLocked)
                        NearbyHint(ShumIcons.Lock, uiText(R.string.copy_04145d0a6a8d, "Текст зашифрован. Передача действует до 6 часов."))
                        SettingsCard {
                            // Subtitle priority: checking first, then READY readiness, then a
                            // prompt. A null helperReadiness falls to the prompt unless checking
                            // is set.
                            ShumActionRow(
                                uiText(R.string.copy_1a9e01b8b259, "Подготовка и разрешения"),
                                ShumIcons.Shield,
                                { go(NearbyPage.PREPARATION) },
                                if (checking) uiText(R.string.copy_62ed32eb225c, "Проверяем…")
                                else if (helperReadiness?.state == NearbyHelperReadiness.State.READY) uiText(R.string.copy_22d57ee151e0, "Готово к встречам")
                                else uiText(R.string.copy_8517a52ef35d, "Посмотреть, что нужно"),
                                testTag = "nearby-open-preparation"
                            )
                            // The help row has no subtitle and is always enabled.
                            ShumActionRow(uiText(R.string.copy_b9f1fffef424, "Как это работает"), ShumIcons.Help, { go(NearbyPage.HELP) }, testTag = "nearby-open-help")
                        }
                    }
                    // The direct page is the chat card, the connection hero and controls,
                    // shortcuts to other pages, and preparation actions.
                    NearbyPage.DIRECT -> {
                        SettingsCard {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Icon(ShumIcons.Person, contentDescription = null, modifier = Modifier.size(32.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(chatTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                    // A known directReadiness always supplies the label. Without
                                    // it, checking shows the protection-check text and otherwise
                                    // the plain private-chat label shows.
                                    Text(
                                        directReadiness?.directLabel() ?: if (checking) uiText(R.string.copy_8c76f962dae9, "Проверяем защиту…") else uiText(R.string.copy_7c7307a6e69d, "Личный чат"),
                                        modifier = Modifier.testTag("nearby-direct-readiness"),
                                        color = SettingsMuted,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                        // Title priority: active meetings, connected, waiting, running, idle. Body
                        // priority: active, connected, a directReadiness that is not READY, relay,
                        // default. E.g. connected while readiness is VERIFY_CODE still shows the
                        // connected text.
                        NearbyHero(
                            if (active) uiText(R.string.copy_a0e8cbff0df2, "Сейчас идут встречи")
                            else if (connected) uiText(R.string.copy_0de0dad52d29, "Вы соединены")
                            else if (waiting) uiText(R.string.copy_2a64c0578e85, "Ждём собеседника")
                            else if (running) uiText(R.string.copy_67b645ec2cef, "Соединяемся")
                            else uiText(R.string.copy_09b0b91c6f82, "Телефон к телефону"),
                            if (active) uiText(R.string.copy_6de971dd65f8, "Прямое соединение и встречи с помощниками работают по очереди. Сначала останови встречи.")
                            else if (connected) uiText(R.string.copy_ffc76e8daae0, "Сообщения передаются напрямую между телефонами. Можно вернуться в переписку.")
                            else if (directReadiness != null && directReadiness.direct != NearbyChatReadiness.Direct.READY) directReadiness.directHint()
                            else if (relay) uiText(R.string.copy_5dd9cf97f434, "Включи встречи на обоих телефонах. Послание может попасть к собеседнику напрямую или через помощников.")
                            else uiText(R.string.copy_92c71213b760, "Откройте этот чат на обоих телефонах и включите связь рядом. Роутер и интернет не нужны."),
                            running,
                            permanentError,
                            busy
                        )
                        // The stop label checks waiting before connected, the reverse of the
                        // title. A state both waiting and connected shows the connected title but
                        // the end-waiting button.
                        if (running) {
                            ShumButton(
                                if (active) uiText(R.string.copy_b97b6a5faf52, "Остановить встречи")
                                else if (waiting) uiText(R.string.copy_9df67bd5a10e, "Закончить ожидание")
                                else if (connected) uiText(R.string.copy_396b1abe59ed, "Отключиться")
                                else uiText(R.string.copy_1665372b5e5a, "Остановить поиск"),
                                onStop, ShumIcons.Stop, testTag = "nearby-stop"
                            )
                        } else {
                            // Both start buttons depend only on canConnect, not on busy. onTurn is
                            // reused for relay meetings and for a direct connect.
                            ShumButton(if (relay) uiText(R.string.copy_90f14de282c9, "Включить встречи") else uiText(R.string.copy_7d70d05a1dc6, "Подключиться сейчас"), onTurn, ShumIcons.Phone, canConnect, testTag = "nearby-connect")
                            // The wait button exists only when onWait is given.
                            onWait?.let { ShumButton(uiText(R.string.copy_d330619bf693, "Ждать · до 10 минут"), it, ShumIcons.Clock, canConnect, secondary = true, testTag = "nearby-wait") }
                        }
                        Text(uiText(R.string.copy_0b66a4ce91f8, "Поиск остановится при низком заряде или экономии энергии."), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                        // Shortcuts to HOME, QUEUE and PREPARATION. QUEUE opens even with no relay
                        // panel, where it shows a read-failure message.
                        SettingsCard {
                            ShumActionRow(uiText(R.string.copy_7488d04ce41b, "Встречи с помощниками"), ShumIcons.Network, { go(NearbyPage.HOME) }, testTag = "nearby-open-home")
                            ShumActionRow(uiText(R.string.copy_df8f4838abb7, "Мои передачи"), ShumIcons.Envelope, { go(NearbyPage.QUEUE) }, testTag = "nearby-open-queue")
                            ShumActionRow(uiText(R.string.copy_5ea5c68f20d4, "Подготовка"), ShumIcons.Shield, { go(NearbyPage.PREPARATION) }, testTag = "nearby-open-preparation")
                        }
                        // Dismisses the whole dialog, not just this page.
                        ShumButton(uiText(R.string.copy_891bfe8103c6, "К переписке"), onDismiss, secondary = true, testTag = "nearby-dismiss")
                        if (relay) NearbyHint(ShumIcons.Network, uiText(R.string.copy_77dea8ec1749, "Подготовка включает эстафету: передавать свои сообщения и помогать другим, в том числе незнакомцам. При наличии интернета запас для подготовленных чатов пополняется сам. Поиск включается отдельно. Отключить можно в любой момент."))
                        // Internet preparation needs the options unlocked and no check in
                        // progress.
                        onPrepareInternet?.let { ShumButton(uiText(R.string.copy_652442ef28bc, "Подготовить через интернет"), it, ShumIcons.Wifi, !optionLocked && !checking, secondary = true, testTag = "nearby-prepare") }
                    }
                    NearbyPage.PEOPLE -> {
                        // Checks run in order. An error wins. Loading shows only while chatChoices
                        // is null and a loader exists. Then the list shows. Anything else,
                        // including an empty list or null choices with no loader, shows the empty
                        // placeholder.
                        when {
                            errorText != null -> SettingsCard { Text(errorText, Modifier.padding(18.dp), color = MaterialTheme.colorScheme.error) }
                            chatChoices == null && onLoadChats != null -> {
                                SignalTapeProgress(Modifier.fillMaxWidth())
                                Text(uiText(R.string.copy_7f71b88d14d5, "Читаем список личных чатов…"))
                            }
                            !chatChoices.isNullOrEmpty() -> SettingsCard {
                                // Every row is disabled when onChatChoice is null; each test tag
                                // carries the choice id.
                                chatChoices.forEach { choice ->
                                    ShumActionRow(choice.title, ShumIcons.Person, { onChatChoice?.invoke(choice) }, uiText(R.string.copy_7c7307a6e69d, "Личный чат"), onChatChoice != null, testTag = "nearby-select-${choice.id}")
                                }
                            }
                            else -> SettingsCard { SettingsPlaceholderRow(null, ShumIcons.Wifi, "Личных чатов пока нет", "Нажмите + и найдите человека по номеру.") }
                        }
                        NearbyHint(ShumIcons.Help, uiText(R.string.copy_0228725f94e1, "Это твои личные чаты. Наличие в списке не означает, что человек сейчас поблизости."))
                    }
                    NearbyPage.QUEUE -> {
                        SettingsSectionLabel(uiText(R.string.copy_f7fc794ec26e, "МОИ СООБЩЕНИЯ"))
                        // A null relayPanel is shown here as a failed read, while the HOME row
                        // shows the same null as still checking.
                        when {
                            relayPanel == null -> Text(uiText(R.string.copy_64391b79bfba, "Не удалось прочитать очередь. Вернись и открой её ещё раз."))
                            relayPanel.own.isEmpty() -> SettingsCard { SettingsPlaceholderRow(null, ShumIcons.Wifi, "Пока нечего передавать", "Когда передадите сообщение рядом, его этап появится здесь.") }
                            else -> relayPanel.own.forEach { item -> SettingsCard(modifier = Modifier.testTag("relay-item-${item.id}")) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(item.recipient, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                    Text(item.preview)
                                    Text(item.state, color = SettingsGreen, style = MaterialTheme.typography.bodyMedium)
                                    // The courier line is skipped when courier equals the
                                    // localized generic helper word, so only a specific courier
                                    // gets its own line.
                                    if (item.courier != uiText(R.string.copy_b798a37544b6, "Помощник")) Text(uiText(R.string.copy_d4f45022db4c, "Помощник: {0}", item.courier), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                                    Text(uiText(R.string.copy_a7f39dd13a9a, "Оставшийся срок: до {0} мин", item.remainingMinutes), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                                    // Cancel only records the id; the confirmation drawn after the
                                    // Dialog does the rest. This row is disabled by optionLocked,
                                    // not by busy.
                                    if (item.canCancel) ShumActionRow(uiText(R.string.copy_d77544f45055, "Остановить эстафету"), ShumIcons.Stop, { pendingCancelId = item.id }, enabled = !optionLocked, destructive = true, testTag = "relay-cancel-${item.id}")
                                }
                            } }
                        }
                        SettingsSectionLabel(uiText(R.string.copy_e445cbae2bdd, "ПОМОГАЮ ДРУГИМ"))
                        SettingsCard { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            // Both counts fall back to 0 when the panel is null.
                            Text(uiText(R.string.copy_f510854dfb12, "Посылок: {0} · подтверждений: {1}", relayPanel?.carrying ?: 0, relayPanel?.returning ?: 0))
                            Text(uiText(R.string.copy_6da2190cc643, "Текст чужих сообщений недоступен"), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                            // Stored bytes are rounded up to whole KB with (storedBytes + 1023) /
                            // 1024: 0 gives 0, 1 gives 1, 1024 gives 1 and 1025 gives 2.
                            if (relayPanel != null) Text(
                                uiText(R.string.copy_cc93d8ae49e9, "В памяти: {0} КБ из 4096 КБ", (relayPanel.storedBytes + 1023) / 1024),
                                color = SettingsMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        } }
                        NearbyHint(ShumIcons.Wifi, uiText(R.string.copy_d1d6d9426996, "Если у помощника появится интернет, он сможет передать сообщение через сервер."))
                    }
                    NearbyPage.PREPARATION -> {
                        // The when covers null and every helper state; null means readiness is
                        // still loading.
                        val preparationBody = when (helperReadiness?.state) {
                            null -> uiText(R.string.copy_708bf0fda04f, "Проверяем данные на этом телефоне…")
                            NearbyHelperReadiness.State.READY -> uiText(R.string.copy_a6b8fda6b1c6, "Подготовка сохранена на телефоне. Поиск включается отдельно.")
                            NearbyHelperReadiness.State.DISABLED -> uiText(R.string.copy_338472ba4a8b, "Разреши эстафету и участие незнакомых помощников. Это ещё не запускает поиск.")
                            NearbyHelperReadiness.State.NEEDS_INTERNET -> uiText(R.string.copy_285c0347fa39, "Подключись к интернету и открой shumIM. Подготовка обновится при синхронизации.")
                            NearbyHelperReadiness.State.BLOCKED -> uiText(R.string.copy_35d8e1f8fbe3, "Данные защиты сервера изменились. Повторное включение не поможет: нужно обновление подготовки.")
                        }
                        // The hero gets a null status, so neither the on/off label nor a status
                        // line shows. checking drives its progress strip.
                        NearbyHero(helperReadiness.helperLabel(), preparationBody, false, null, checking)
                        // The same readiness label again as plain text, under its own test tag.
                        Text(helperReadiness.helperLabel(), modifier = Modifier.testTag("nearby-helper-readiness"), style = MaterialTheme.typography.bodyMedium)
                        directReadiness?.let {
                            SettingsCard {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(it.directLabel(), fontWeight = FontWeight.Bold)
                                    Text(it.directHint(), style = MaterialTheme.typography.bodySmall)
                                    Text(it.relayLabel(), modifier = Modifier.testTag("nearby-relay-readiness"), color = SettingsGreen)
                                    // Expiry shows only for a READY relay with a known expiresAt.
                                    // Date reads it as epoch milliseconds, formatted as short date
                                    // and short time in the default locale.
                                    if (it.relay == NearbyChatReadiness.Relay.READY && it.expiresAt != null) Text(uiText(R.string.copy_c29a7abd4c9b, "Подготовлено до ") + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it.expiresAt)), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        NearbyHint(ShumIcons.Phone, uiText(R.string.copy_7496c569e6e2, "Если нужны разрешения телефона, Android запросит их при включении связи. Неполученное разрешение не считается готовностью."))
                        NearbyHint(ShumIcons.Help, uiText(R.string.copy_fe8c6e0e94a9, "Тихое уведомление остаётся во время работы. Кнопка «Отключить» останавливает режим."))
                        // The same switches as on HOME, again locked by optionLocked.
                        NearbyOptions(optionA, onOptionA, optionB, onOptionB, optionLocked)
                        if (relay) NearbyHint(ShumIcons.Network, uiText(R.string.copy_129ebae54dea, "Эстафета включает помощь незнакомым участникам. Сообщения остаются зашифрованными."))
                        onPrepareInternet?.let { ShumButton(uiText(R.string.copy_652442ef28bc, "Подготовить через интернет"), it, ShumIcons.Wifi, !optionLocked && !checking, testTag = "nearby-prepare") }
                    }
                    NearbyPage.HELP -> {
                        NearbyHelpSchemes()
                        SettingsCard {
                            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                NearbyHelpRow(
                                    ShumIcons.Lock,
                                    uiText(R.string.copy_fbda36304ea7, "Несёт посылку. Не читает её."),
                                    if (relay) uiText(R.string.copy_83d0308f836b, "Текст и постоянные идентификаторы отправителя, получателя и чата скрыты. Помощник не может прочитать или незаметно изменить сообщение.") else uiText(R.string.copy_a97abf14570a, "Текст защищён шифрованием чата.")
                                )
                                // The extra privacy details are offered only in relay mode.
                                if (relay) {
                                    // rememberSaveable keeps the expanded flag across recreation;
                                    // it starts collapsed.
                                    var expanded by rememberSaveable { mutableStateOf(false) }
                                    TextButton(onClick = { expanded = !expanded }) {
                                        Text(if (expanded) uiText(R.string.copy_3dccd244c08d, "Свернуть подробности") else uiText(R.string.copy_112b2c4253c1, "Что всё-таки видно помощнику?"))
                                    }
                                    if (expanded) Text(
                                        uiText(R.string.copy_d0d60f30b589, "Размер, время передачи и временные обозначения пакетов остаются видимыми. Сервер, выдавший удостоверение, знает его владельца. Это не полная анонимность радиосвязи."),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                        NearbyHint(ShumIcons.Wifi, uiText(R.string.copy_e4ecbad74e15, "Подготовь режим через интернет заранее. Нужен личный чат с проверенной защитой; подготовка должна быть у обоих собеседников. Сейчас рядом передаётся только текст."))
                        NearbyHint(ShumIcons.Network, uiText(R.string.copy_c438c9b8113c, "Помощник принял — ещё не значит «доставлено». Подробности открываются нажатием на три кружочка у сообщения. Подтверждение от адресата тоже может прийти позже."))
                        NearbyHint(ShumIcons.Help, uiText(R.string.copy_5f76b6bd06eb, "Поиск идёт с паузами, до 10 минут за включение. При низком заряде он остановится. Посылка может пройти через четырёх помощников; срок ожидания показан в очереди."))
                        NearbyHint(ShumIcons.Stop, uiText(R.string.copy_6329ccf3f073, "Кнопка «Отключить» в тихом уведомлении останавливает поиск. Подготовку и помощь другим можно выключить в этом разделе."))
                        // Returns to the start page rather than dismissing the dialog.
                        ShumButton(uiText(R.string.copy_e2ce86b38fd5, "Понятно"), { go(if (chooseChat) NearbyPage.HOME else NearbyPage.DIRECT) })
                    }
                }
            }
        }
    }
    // The queue's cancel row only records pendingCancelId; this confirmation for that own item sends the
    // cancel, and confirming, continuing and dismissing all clear the id.
    relayPanel?.own?.firstOrNull { it.id == pendingCancelId }?.let { item ->
        ShumPanelDialog(uiText(R.string.copy_9ab200fdc090, "Остановить эстафету?"), { pendingCancelId = null }, ShumIcons.Stop, dismissEnabled = !busy) {
            // The item is looked up by pendingCancelId on each recomposition, so the confirmation
            // shows only while relayPanel still lists an own item with that id.
            Text(uiText(R.string.copy_2871e93c9d05, "Отмена дойдёт до помощников при следующей встрече. Уже полученное у собеседника не исчезнет. Обычная отправка через интернет продолжится."))
            // Confirming calls onCancelRelay, when given, before clearing the id. While busy
            // neither button nor dismissal works.
            ShumButton(uiText(R.string.copy_d77544f45055, "Остановить эстафету"), { onCancelRelay?.invoke(item); pendingCancelId = null }, ShumIcons.Stop, enabled = !busy, destructive = true, testTag = "relay-confirm-cancel")
            ShumButton(uiText(R.string.copy_00ca5c1f3e77, "Продолжить эстафету"), { pendingCancelId = null }, enabled = !busy, primary = true)
        }
    }
}

/**
 * Plain read and write of a Boolean state holder.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Hands only the item's id to block, then clears the dialog selection, in that order.
 */
private fun onItemClicked(block: (String) -> Unit, it: NearbyRelayPanel.Item, openDialog: MutableState<String?>) { block(it.id); setDialogSelection(openDialog, null) }


/**
 * Blue card with the nearby icon, a title and body text. A non-null status adds an on/off label
 * above the title, chosen by active. The status text itself shows below the body only if it is not
 * blank and, when inactive, differs from the search-off label. E.g. an empty status with active
 * false gives the off label but no status line; null gives neither. busy adds a progress strip at
 * the bottom.
 */
@Composable
private fun NearbyHero(title: String, text: String, active: Boolean, status: String?, busy: Boolean) {
    // Corner radii are given as top-start, top-end, bottom-end, bottom-start, so the outline is
    // slightly uneven.
    Surface(
        shape = RoundedCornerShape(21.dp, 17.dp, 21.dp, 16.dp),
        color = numberBlue,
        contentColor = numberInk,
        border = BorderStroke(1.5.dp, numberInk),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painterResource(R.drawable.ic_nearby_notification),
                    contentDescription = null,
                    modifier = Modifier.size(46.dp),
                )
                Column(Modifier.weight(1f)) {
                    // The label depends only on whether status is null, not on its text.
                    status?.let {
                        Text(
                            if (active) uiText(R.string.copy_75ac555c7913, "Связь рядом включена")
                            else uiText(R.string.copy_8b570367cc2d, "Поиск выключен"),
                            color = SettingsGreen,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
            }
            Text(text, style = MaterialTheme.typography.bodyMedium)
            // Skip the status line when it only repeats the "search off" label shown above.
            val displayedStatus = status?.takeIf {
                it.isNotBlank() && (active || it != uiText(R.string.copy_8b570367cc2d, "Поиск выключен"))
            }
            if (displayedStatus != null) {
                Text(
                    displayedStatus,
                    modifier = Modifier.testTag(NearbyTag.Status),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (busy) {
                SignalTapeProgress(Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Test tag for the hero's status line, so tests can find it apart from the body text.
 */
private object NearbyTag {
    const val Status = "nearby-status"
}

// Part of the Nearby screen's composables: the options card with its relay and
// strangers switches, and the reusable switch row with icon, title and subtitle.

@Composable
private fun NearbyOptions(
    relay: Boolean?,
    changeRelay: ((Boolean) -> Unit)?,
    strangers: Boolean?,
    changeStrangers: ((Boolean) -> Unit)?,
    busy: Boolean,
) {
    // Nothing is drawn when both values are unknown, and a null value hides only its own switch.
    // The strangers switch is enabled only when relay is exactly true and nothing is busy. Its
    // divider is drawn even when the relay switch is hidden.
    if (relay == null && strangers == null) return
    SettingsCard {
        relay?.let {
            NearbySwitch(
                uiText(R.string.copy_10cfe09bd01b, "Эстафета сообщений"),
                uiText(R.string.copy_e39d496acf37, "Передавать свои, помогать другим"),
                ShumIcons.Network,
                it, changeRelay, !busy, "nearby-relay",
            )
        }
        strangers?.let {
            HorizontalDivider(color = numberInk.copy(alpha = .15f))
            NearbySwitch(
                uiText(R.string.copy_b7549ffa3f5a, "Незнакомые помощники"),
                uiText(R.string.copy_aa8ce3d723fc, "Не только люди из «Своих»"),
                ShumIcons.Person,
                it, changeStrangers, !busy && relay == true, "nearby-strangers",
            )
        }
    }
}

/**
 * A switch row with an icon, title and muted subtitle. A null change leaves the Switch without a
 * change handler, so it only shows checked. enabled greys it out. tag becomes the Switch's test
 * tag.
 */
@Composable
private fun NearbySwitch(
    title: String,
    subtitle: String,
    icon: ImageVector,
    checked: Boolean,
    change: ((Boolean) -> Unit)?,
    enabled: Boolean,
    tag: String,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, Modifier.size(24.dp))
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(subtitle, color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = checked,
            onCheckedChange = change,
            enabled = enabled,
            modifier = Modifier.testTag(tag),
        )
    }
}

/**
 * Muted hint line; weight lets long text wrap beside the top-aligned 18 dp icon.
 */
@Composable
private fun NearbyHint(vector: ImageVector, text: String) {
    Row(
        Modifier.padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(vector, null, Modifier.size(18.dp), tint = SettingsMuted)
        Text(text, Modifier.weight(1f), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Help entry with a bold title and muted text, top-aligned beside a 25 dp icon.
 */
@Composable
private fun NearbyHelpRow(vector: ImageVector, title: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Icon(vector, null, Modifier.size(25.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(text, color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Every Direct value maps to a short label; directHint below gives the matching longer
 * instruction.
 */
fun NearbyChatReadiness.directLabel(): String = when (direct) {
    NearbyChatReadiness.Direct.READY -> uiText(R.string.copy_78a8d0e77b15, "Напрямую — готово")
    NearbyChatReadiness.Direct.VERIFY_CODE -> uiText(R.string.copy_fe59d0c916ec, "Сначала сверьте код защиты")
    NearbyChatReadiness.Direct.CONTACT_UPDATING -> uiText(R.string.copy_50756b48e1e9, "Изменение контакта ещё не завершено")
    NearbyChatReadiness.Direct.UNAVAILABLE -> uiText(R.string.copy_9aeb261963d8, "Этот чат пока недоступен для связи рядом")
    NearbyChatReadiness.Direct.SETUP_REQUIRED -> uiText(R.string.copy_94cd1929cbfe, "Сначала настрой защиту чата")
}

// Text helpers that turn chat and helper readiness states into user-facing labels.

fun NearbyChatReadiness.directHint(): String = when (direct) {
    // Each Direct value gets the next step the user should take, shown under the hero title or in
    // the preparation card.
    NearbyChatReadiness.Direct.READY -> {
        uiText(R.string.copy_b7b3e6e889f6, "Защита подготовлена. Для прямого обмена нужен собеседник поблизости.")
    }
    NearbyChatReadiness.Direct.VERIFY_CODE -> {
        uiText(R.string.copy_018af481fa35, "В чате открой защиту и сверьте код с собеседником. Сам поиск этого не заменяет.")
    }
    NearbyChatReadiness.Direct.CONTACT_UPDATING -> {
        uiText(R.string.copy_fa71f44f6811, "Подключись к интернету и дождись завершения изменения контакта.")
    }
    NearbyChatReadiness.Direct.UNAVAILABLE -> {
        uiText(R.string.copy_6f06b0df8dfa, "Для связи рядом нужен доступный личный чат.")
    }
    NearbyChatReadiness.Direct.SETUP_REQUIRED -> {
        uiText(R.string.copy_ce826a472e14, "Открой защиту чата при доступном интернете и заверши её настройку.")
    }
}

/**
 * Private; one label per Relay value, used on the panel's home page and in the preparation card.
 */
private fun NearbyChatReadiness.relayLabel(): String = when (relay) {
    NearbyChatReadiness.Relay.DISABLED -> {
        uiText(R.string.copy_6986b455b203, "Эстафета через помощников выключена")
    }
    NearbyChatReadiness.Relay.CHAT_NOT_READY -> {
        uiText(R.string.copy_db84643b09a1, "Для эстафеты сначала подготовь защиту чата")
    }
    NearbyChatReadiness.Relay.NEEDS_INTERNET -> {
        uiText(R.string.copy_6a9d84adfb98, "Для подготовки эстафеты нужен интернет")
    }
    NearbyChatReadiness.Relay.BLOCKED -> {
        uiText(R.string.copy_f8580fa4d793, "Подготовка приостановлена")
    }
    NearbyChatReadiness.Relay.READY -> {
        uiText(R.string.copy_868fc53bd8d5, "Через помощников — готово")
    }
}

/**
 * The receiver is nullable, so readiness that has not loaded yet maps to the checking text instead
 * of needing a null check at each call.
 */
private fun NearbyHelperReadiness?.helperLabel(): String = when (this?.state) {
    NearbyHelperReadiness.State.READY -> {
        uiText(R.string.copy_b497d7b3c446, "Можно встречаться с помощниками")
    }
    NearbyHelperReadiness.State.DISABLED -> {
        uiText(R.string.copy_bbc4e503f580, "Для встреч разреши эстафету через других участников")
    }
    NearbyHelperReadiness.State.NEEDS_INTERNET -> {
        uiText(R.string.copy_7b13dd07bafe, "Для встреч нужно подготовиться через интернет")
    }
    NearbyHelperReadiness.State.BLOCKED -> {
        uiText(R.string.copy_dbae32ce6689, "Встречи приостановлены: изменилась защита сервера")
    }
    null -> {
        uiText(R.string.copy_26182fd83420, "Проверяем подготовку к встречам…")
    }
}

// An empty list's row: the artwork when given, else the icon, with a title and a hint.
@Composable
private fun SettingsPlaceholderRow(artwork: String?, icon: ImageVector, title: String, hint: String) {
    // Both placeholders shown here pass null artwork, so they draw the muted icon. With artwork,
    // KitArt gets the name under settings/.
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (artwork != null) KitArt("settings/" + artwork, Modifier.size(36.dp), 160) else Icon(icon, null, Modifier.size(36.dp), tint = SettingsMuted)
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(hint, color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
