/*
 * Renders the full-screen nearby-messaging dialog as two pages: a home page with the search
 * controls, chat picker, transfer queue and extra options, and a help page that explains the mode.
 * The caller owns all nearby state and actions. This composable keeps only view flags: which page
 * is shown, whether the picker, queue or options are expanded, and which transfer awaits a cancel
 * confirmation. Direct-channel and relay-helper readiness are folded into two booleans that pick
 * most labels, hints and enabled states. Cancelling a transfer always goes through a confirmation
 * panel before cancel is called.
 */
package com.welrilio.messenger.ui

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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyChatReadiness
import com.welrilio.messenger.nearby.NearbyHelperReadiness
import com.welrilio.messenger.nearby.NearbyRelayPanel

/**
 * busy disables most actions and takes priority in every heading, and checking also disables the
 * primary button and hides readiness hints. Null readiness, helper or panel counts as not ready,
 * or as zero items. overview means the dialog speaks for all prepared chats rather than for peer.
 * A null prepare or openOverview hides its row, and a null selectChat leaves the picker rows shown
 * but disabled.
 */
@Composable
fun NearbyUnifiedDialog(
    peer: String,
    status: String,
    busy: Boolean,
    active: Boolean,
    checking: Boolean,
    readiness: NearbyChatReadiness?,
    helper: NearbyHelperReadiness?,
    panel: NearbyRelayPanel?,
    chats: List<NearbyChatChoice>?,
    overview: Boolean,
    start: () -> Unit,
    stop: () -> Unit,
    dismiss: () -> Unit,
    prepare: (() -> Unit)?,
    selectChat: ((NearbyChatChoice) -> Unit)?,
    openOverview: (() -> Unit)?,
    cancel: (String) -> Unit,
    changeRelay: (Boolean) -> Unit
) {
    // Switches the content between the help page and the home page; the title, scroll state and
    // test tag of the content column all follow this flag.
    var helpOpen by rememberSaveable { mutableStateOf(false) }
    // Expands the chat picker inside the chat card; it is also the second thing back closes.
    var choosing by rememberSaveable { mutableStateOf(false) }
    // Expands the list of our own transfers in the queue card; back does not collapse it.
    var queueOpen by rememberSaveable { mutableStateOf(false) }
    // Id of the transfer whose cancel confirmation is open; null means no confirmation panel is
    // shown.
    var pendingCancelId by rememberSaveable { mutableStateOf<String?>(null) }
    // Expands the extra options, which are only offered while the panel reports the mode enabled.
    var optionsOpen by rememberSaveable { mutableStateOf(false) }
    // Each page has its own scroll state, so opening help and coming back keeps the home page at
    // its previous position.
    val homeScroll = rememberScrollState()
    val helpScroll = rememberScrollState()
    // In overview mode direct readiness is assumed, because no single chat is in question;
    // otherwise only READY counts and null readiness counts as not ready. Example: overview false
    // with readiness null gives false, so the primary button stays disabled unless a search is
    // already active.
    val directReady = overview || readiness?.direct == NearbyChatReadiness.Direct.READY
    // The helper must be READY in every case, and in peer mode the chat's relay must also be
    // READY. Example: helper READY, overview false, relay not READY gives false, so the primary
    // button offers to prepare and enable, and the prepare row can appear.
    val relayReady = helper?.state == NearbyHelperReadiness.State.READY &&
        (overview || readiness?.relay == NearbyChatReadiness.Relay.READY)

    // Back closes the help page first, then the chat picker, and only then the dialog
    fun back() {
        // dismiss is reached only when neither the help page nor the picker is open; expanded
        // queue or options do not hold it back.
        when {
            helpOpen -> helpOpen = false
            choosing -> choosing = false
            else -> dismiss()
        }
    }
    // The same back function is passed to NumberDialog and to the top-bar arrow, so both follow
    // one back path.
    NumberDialog(::back) {
        // The help title reuses the string resource of the help row at the bottom of the home
        // page.
        val title = if (helpOpen) uiText(
            R.string.copy_b9f1fffef424,
            "Как это работает"
        ) else uiText(R.string.copy_c5d3ec1e97b4, "Шум рядом")
        NumberDesign {
            // imePadding on the outer column lifts the whole page above the keyboard.
            Column(
                Modifier
                    .fillMaxSize()
                    .background(numberBackground)
                    .imePadding()
            ) {
                // The top bar is painted on paper colour and padded below the status bar, so the
                // fixed header never scrolls with the content.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(numberPaper)
                        .statusBarsPadding()
                ) {
                    Row(
                        Modifier.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(
                            onClick = ::back,
                            Modifier
                                .size(48.dp)
                                .testTag("nearby-page-back")
                        ) {
                            Icon(ShumIcons.Back, null)
                        }
                        Text(
                            title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Icon(
                            painterResource(R.drawable.ic_nearby_notification),
                            null,
                            Modifier
                                .padding(8.dp)
                                .size(30.dp)
                        )
                    }
                    HorizontalDivider(thickness = 1.5.dp, color = numberInk)
                }
                // weight(1f) gives this column the height left under the header, and widthIn caps
                // it at 520dp, centred, on wide screens. The scroll state and test tag are swapped
                // with the page, so tests can tell which page is displayed.
                Column(
                    Modifier
                        .weight(1f)
                        .widthIn(max = 520.dp)
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally)
                        .verticalScroll(if (helpOpen) helpScroll else homeScroll)
                        .navigationBarsPadding()
                        .padding(17.dp)
                        .testTag(if (helpOpen) "nearby-page-help" else "nearby-page-home"),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The help page is static text plus a button that returns to the home page.
                    if (helpOpen) {
                        NearbyHelpSchemes()
                        SettingsCard {
                            Text(
                                uiText(R.string.copy_c5d3ec1e97b4, "Шум рядом"),
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Text(
                            uiText(
                                R.string.copy_5c3559315599,
                                "Подготовь личный чат заранее, пока есть интернет. У обоих собеседников должна быть готова защита. Пока через «Шум рядом» отправляется только текст."
                            )
                        )
                        Text(
                            uiText(
                                R.string.copy_67444b5a0628,
                                "Пиши в обычном чате. Три кружочка у сообщения открывают детали. «Принял помощник» ещё не значит «Доставлено» — ждём подтверждения адресата."
                            )
                        )
                        Text(
                            uiText(
                                R.string.copy_bb4af9a6dbf2,
                                "Поиск идёт с паузами до 10 минут и останавливается при низком заряде. Сообщение может пройти через четырёх помощников и ждёт подходящего пути до 6 часов."
                            )
                        )
                        Text(
                            uiText(
                                R.string.copy_d259ecc69b8a,
                                "В основе — Wi-Fi Direct, Reticulum и сквозное шифрование MLS."
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = SettingsMuted
                        )
                        val help = uiText(R.string.copy_e2ce86b38fd5, "Понятно")
                        // The lambda is remembered with helpOpen as the key, so it is rebuilt only
                        // when the page flag changes.
                        ShumButton(help, remember(helpOpen) {
                            { helpOpen = false }
                        }, testTag = "nearby-help-done")
                    } else {
                        // The status card holds the heading, the explanation, the caller's status
                        // line, the progress tape and the primary button.
                        SettingsCard {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .background(numberBlue)
                                    .padding(18.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painterResource(R.drawable.ic_nearby_notification),
                                        null,
                                        Modifier.size(42.dp)
                                    )
                                    // Heading priority is busy, then active, then relayReady.
                                    // During preparation it reads "getting ready" even if a search
                                    // is already running.
                                    Text(
                                        when {
                                            busy -> uiText(R.string.copy_7ba979a637a4, "Готовимся…")
                                            active -> uiText(R.string.copy_f5ceec122e7d, "Ищем поблизости")
                                            relayReady -> uiText(R.string.copy_a53fc0853a8c, "Готов к включению")
                                            else -> uiText(R.string.copy_49fa21bfa1be, "Связь без интернета")
                                        },
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.titleLarge
                                    )
                                }
                                // The explanation ignores busy and checks only active, then
                                // relayReady.
                                Text(
                                    when {
                                        active -> uiText(
                                            R.string.copy_86b549a4577c,
                                            "Пиши в обычном чате. Телефон ищет путь к собеседнику — напрямую или через помощников."
                                        )
                                        relayReady -> uiText(
                                            R.string.copy_bc4458198943,
                                            "Включи связь поблизости и продолжай писать в обычном чате."
                                        )
                                        else -> uiText(
                                            R.string.copy_fe2d03b3e1d5,
                                            "Сначала подготовим телефон через интернет. Потом можно общаться поблизости без сети."
                                        )
                                    }
                                )
                                // The status line is hidden when it is blank or equal to the
                                // localized "search off" text. The caller's string must match that
                                // text exactly to be suppressed.
                                if (status.isNotBlank() &&
                                    status != uiText(R.string.copy_8b570367cc2d, "Поиск выключен")
                                ) {
                                    Text(
                                        status,
                                        Modifier.testTag("nearby-status"),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // The progress tape runs both while preparing and while readiness
                                // is being checked.
                                if (busy || checking) {
                                    SignalTapeProgress(Modifier.fillMaxWidth())
                                }
                                // While searching the primary button stops the search, otherwise it starts it
                                val stopping = active && !busy
                                // Label priority is stop, then preparing, then enable, then
                                // prepare-and-enable. The button is never enabled while busy or
                                // checking. When idle it needs directReady, but while active it
                                // stays enabled, so a running search can be stopped even if direct
                                // readiness was lost. Example: busy and active gives stopping
                                // false, the "preparing" label and start as action, but the button
                                // is disabled.
                                ShumButton(
                                    when {
                                        stopping -> uiText(R.string.copy_1665372b5e5a, "Остановить поиск")
                                        busy -> uiText(R.string.copy_dac4af06f54b, "Подготавливаем…")
                                        relayReady -> uiText(R.string.copy_7cf84fa8ac78, "Включить «Шум рядом»")
                                        else -> uiText(R.string.copy_b36fbcca5867, "Подготовить и включить")
                                    },
                                    if (stopping) stop else start,
                                    icon = if (stopping) ShumIcons.Stop else ShumIcons.Network,
                                    enabled = !busy && !checking && (active || directReady),
                                    testTag = "nearby-primary"
                                )
                                Text(
                                    uiText(R.string.copy_b64b148fc94d, "Поиск с паузами · до 10 минут"),
                                    color = SettingsMuted,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        // States that turning the mode on also relays other participants'
                        // encrypted packets.
                        Text(
                            uiText(
                                R.string.copy_e758420531da,
                                "Включая режим, ты помогаешь передавать зашифрованные посылки других участников, в том числе незнакомых."
                            ), color = SettingsMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        SettingsSectionLabel(
                            uiText(
                                R.string.copy_ead2e011da64,
                                "ПЕРЕПИСКА БЕЗ ИНТЕРНЕТА"
                            )
                        )
                        // The chat row toggles the picker. Its title is peer, or a choose prompt
                        // in overview mode. The subtitle reflects overview first, then relay
                        // readiness.
                        SettingsCard {
                            ShumActionRow(
                                if (overview) uiText(R.string.copy_53ebbae96deb, "Выбрать собеседника") else peer,
                                ShumIcons.Person,
                                { choosing = !choosing },
                                when {
                                    overview -> uiText(
                                        R.string.copy_2110c7736ec9,
                                        "Все уже подготовленные чаты работают вместе"
                                    )
                                    relayReady -> uiText(R.string.copy_a736c7fb7b1f, "Готово без интернета")
                                    else -> uiText(R.string.copy_e8171a6bc04c, "Подготовим при включении")
                                },
                                enabled = !busy,
                                testTag = "nearby-choose-chat"
                            )
                            // The picker lists an all-chats entry, then the offered chats, or a
                            // placeholder when there are none.
                            if (choosing) {
                                HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                                // The all-chats entry only makes sense when one peer is shown, and
                                // only when the caller supplied openOverview.
                                if (!overview && openOverview != null) {
                                    ShumActionRow(
                                        uiText(R.string.copy_19010fb68262, "Все подготовленные чаты"),
                                        ShumIcons.Group,
                                        openOverview,
                                        testTag = "nearby-all-chats"
                                    )
                                }
                                // A null and an empty chats list both lead to the "no private
                                // chats yet" text.
                                if (!chats.isNullOrEmpty()) {
                                    for (choice in chats) {
                                        ShumActionRow(
                                            choice.title,
                                            ShumIcons.Person,
                                            {
                                                // The picker closes before the selection is
                                                // reported, so it is already collapsed when the
                                                // caller switches to the chosen chat.
                                                choosing = false
                                                selectChat?.invoke(choice)
                                            },
                                            enabled = !busy && selectChat != null,
                                            testTag = "nearby-select-" + choice.id
                                        )
                                    }
                                } else {
                                    Text(
                                        uiText(R.string.copy_97e9f12a81fa, "Пока нет доступных личных чатов."),
                                        Modifier.padding(16.dp)
                                    )
                                }
                            }
                            // The hint is shown only for a single peer whose direct channel is not
                            // ready and only after checking ends. With null readiness it falls
                            // back to the generic "could not check protection" text instead of the
                            // readiness hint.
                            if (!overview && !directReady && !checking) {
                                Text(
                                    readiness?.directHint() ?: uiText(
                                        R.string.copy_bcb837e1a3f1,
                                        "Не удалось проверить защиту чата."
                                    ),
                                    Modifier.padding(16.dp),
                                    color = SettingsMuted
                                )
                            }
                            // The prepare row appears only when idle, the relay is not yet ready,
                            // no check is running and a prepare callback exists. It is enabled
                            // only with directReady, so a peer lacking direct readiness sees it
                            // disabled. Its label depends on active and its subtitle on overview.
                            if (!busy && !relayReady && prepare != null && !checking) {
                                HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                                ShumActionRow(
                                    if (active) uiText(R.string.copy_9a2a19316ed5, "Подготовить этот чат")
                                    else uiText(R.string.copy_a8414f36bb38, "Подготовить заранее"),
                                    ShumIcons.Wifi,
                                    prepare,
                                    if (overview) uiText(
                                        R.string.copy_72fa7a3098ad,
                                        "Подготовить телефон, пока есть интернет"
                                    ) else uiText(
                                        R.string.copy_82bb475a5369,
                                        "Для этого чата · без запуска поиска"
                                    ),
                                    enabled = directReady,
                                    testTag = "nearby-prepare"
                                )
                            }
                        }
                        // Overview mode adds a note that both phones need preparing.
                        if (overview) Text(
                            uiText(
                                R.string.copy_a22248d44d61,
                                "Выбери собеседника, чтобы заранее подготовить вашу переписку. На втором телефоне тоже нужна подготовка."
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = SettingsMuted
                        )
                        // The title counts our own transfers, and the subtitle counts transfers
                        // carried for others and confirmations on their way back. Each count is 0
                        // when panel is null.
                        SettingsCard {
                            ShumActionRow(
                                uiText(R.string.copy_79621008558f, "Передачи · {0}", panel?.own?.size ?: 0),
                                ShumIcons.Envelope,
                                { queueOpen = !queueOpen },
                                uiText(
                                    R.string.copy_6e715874bb2e,
                                    "Помогаю: {0} · подтверждений: {1}",
                                    panel?.carrying ?: 0,
                                    panel?.returning ?: 0
                                ),
                                testTag = "nearby-open-queue"
                            )
                            if (queueOpen) {
                                // A null panel and an empty own list both show the placeholder,
                                // and the forEach below then draws nothing.
                                if (panel?.own.isNullOrEmpty()) {
                                    Text(
                                        uiText(R.string.copy_e9c820e160fa, "Сейчас нет ожидающих сообщений."),
                                        Modifier.padding(16.dp)
                                    )
                                }
                                // Each own transfer shows its recipient, a preview cut to three
                                // lines, its state and the minutes it may still wait.
                                panel?.own?.forEach { item ->
                                    Column(
                                        Modifier
                                            .padding(16.dp)
                                            .testTag("relay-item-" + item.id),
                                        verticalArrangement = Arrangement.spacedBy(7.dp)
                                    ) {
                                        HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                                        Text(item.recipient, fontWeight = FontWeight.Bold)
                                        Text(item.preview, maxLines = 3)
                                        Text(item.state, color = SettingsGreen)
                                        Text(
                                            uiText(
                                                R.string.copy_63802d5c1901,
                                                "Ожидает ещё до {0} мин",
                                                item.remainingMinutes
                                            ),
                                            color = SettingsMuted,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                        // This button only records the id. The actual cancel
                                        // happens in the confirmation panel after the main
                                        // content.
                                        if (item.canCancel) {
                                            TextButton(
                                                onClick = { pendingCancelId = item.id },
                                                modifier = Modifier.testTag("relay-cancel-" + item.id),
                                                enabled = !busy
                                            ) {
                                                Text(uiText(R.string.copy_178af1e3448b, "Отменить передачу"))
                                            }
                                        }
                                    }
                                }
                            }
                            // The help row closes the card in every state of the queue.
                            HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                            ShumActionRow(
                                uiText(R.string.copy_b9f1fffef424, "Как это работает"),
                                ShumIcons.Help,
                                { helpOpen = true },
                                testTag = "nearby-open-help"
                            )
                        }
                        // The options toggle exists only when the panel reports the mode enabled;
                        // with a null panel it is hidden.
                        if (panel?.enabled == true) {
                            TextButton(
                                onClick = remember(optionsOpen) {
                                    { optionsOpen = !optionsOpen }
                                },
                                modifier = Modifier.testTag("nearby-options")
                            ) {
                                Text(
                                    if (optionsOpen) uiText(R.string.copy_36c25d9ffcfd, "Свернуть")
                                    else uiText(R.string.copy_d51dd6760ad8, "Дополнительно")
                                )
                            }
                            if (optionsOpen) {
                                Text(
                                    uiText(
                                        R.string.copy_17a997d3cffd,
                                        "Подготовка сохранена. Выключение поиска оставляет её на телефоне; передача через интернет может продолжаться."
                                    ),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                val disable = uiText(
                                    R.string.copy_9ad2950ea82d,
                                    "Отключить режим полностью"
                                )
                                // Turning the mode off calls changeRelay(false). The lambda is
                                // remembered for each changeRelay instance, and the button is
                                // disabled while busy.
                                ShumButton(
                                    disable, remember(changeRelay) {
                                        { changeRelay(false) }
                                    }, testTag = "nearby-disable",
                                    enabled = !busy, secondary = true,
                                    icon = ShumIcons.Stop
                                )
                            }
                        }
                    }
                }
            }
        }
        // Confirmation for cancelling one of our own transfers
        val cancelItem = panel?.own?.firstOrNull { it.id == pendingCancelId && it.canCancel }
        // The item is looked up again in the current panel with canCancel rechecked. If it
        // disappears or stops being cancellable the panel is not shown, but pendingCancelId is
        // left as it is and the panel returns if the item does.
        if (cancelItem != null) {
            // Dismissing the panel clears the pending id, which hides it on the next composition.
            ShumPanelDialog(
                uiText(R.string.copy_9a2bb01715ed, "Отменить передачу рядом?"),
                { pendingCancelId = null },
                ShumIcons.Stop,
                !busy
            ) {
                Text(
                    uiText(
                        R.string.copy_17ccc8172be5,
                        "Отмена дойдёт до помощников при следующей встрече. Обычная отправка через интернет продолжится."
                    )
                )
                ShumButton(
                    uiText(R.string.copy_178af1e3448b, "Отменить передачу"),
                    {
                        // cancel receives the id of the item found in this composition, and
                        // clearing pendingCancelId afterwards closes the panel.
                        cancel(cancelItem.id)
                        pendingCancelId = null
                    },
                    enabled = !busy,
                    destructive = true,
                    testTag = "relay-confirm-cancel"
                )
                // Keeping the transfer only clears the pending id; the caller is not notified.
                ShumButton(
                    uiText(R.string.copy_b11075702e52, "Продолжить передачу"),
                    { pendingCancelId = null },
                    enabled = !busy,
                    secondary = true
                )
            }
        }
    }
}
