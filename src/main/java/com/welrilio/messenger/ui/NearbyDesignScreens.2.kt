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
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyChatReadiness
import com.welrilio.messenger.nearby.NearbyHelperReadiness
import com.welrilio.messenger.nearby.NearbyRelayPanel
import java.text.DateFormat
import java.util.Date

@Composable fun NearbyConnectionDialog(chatTitle: String, chooseChat: Boolean = false, relay: Boolean = false, optionLocked: Boolean = true, active: Boolean = false, running: Boolean = false, connected: Boolean = false, waiting: Boolean = false, optionA: Boolean? = null, optionB: Boolean? = null, onOptionA: ((Boolean) -> Unit)? = null, onOptionB: ((Boolean) -> Unit)? = null, busy: Boolean = false, checking: Boolean = false, permanentError: String? = null, directReadiness: NearbyChatReadiness? = null, canConnect: Boolean = true, canStartHelpers: Boolean = true, onTurn: () -> Unit, onStop: () -> Unit, onStartHelpers: (() -> Unit)? = null, onWait: (() -> Unit)? = null, onLoadChats: (() -> Unit)? = null, onPrepareInternet: (() -> Unit)? = null, errorText: String? = null, chatChoices: List<NearbyChatChoice>? = null, onChatChoice: ((NearbyChatChoice) -> Unit)? = null, onDismiss: () -> Unit, helperReadiness: NearbyHelperReadiness? = null, relayPanel: NearbyRelayPanel? = null, initialPage: NearbyPage = NearbyPage.HOME) {
    var pageName by rememberSaveable { mutableStateOf(initialPage.name) }
    var pendingCancelId by remember { mutableStateOf<String?>(null) }
    val page = NearbyPage.valueOf(pageName)
    fun go(target: NearbyPage) { pageName = target.name }
    // Back never walks a history. From any page it returns to the start page, and only from the
    // start page does it dismiss. With chooseChat the start page is HOME; otherwise it is DIRECT,
    // so HOME → back → DIRECT → back → dismiss.
    fun back() {
        val start = if (chooseChat) NearbyPage.HOME else NearbyPage.DIRECT
        if (page == start) onDismiss() else go(start)
    }
    // The system back gesture and outside taps go through back() as well, so they change page
    // before they close the dialog. Turning off the platform default width lets the dialog fill
    // the whole screen.
    Dialog(onDismissRequest = ::back, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // imePadding keeps the content above the keyboard while the dialog covers the full screen.
        Column(Modifier.fillMaxSize().background(numberBackground).imePadding()) {
            Column(Modifier.fillMaxWidth().background(numberPaper).statusBarsPadding()) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = ::back,
                        modifier = Modifier.size(48.dp).testTag("nearby-page-back").semantics {
                            // The description sits on the button, and the icon below passes null,
                            // so a screen reader announces it once.
                            contentDescription = uiText(R.string.copy_1a9fb1f3cf8e, "Назад")
                        }
                    ) { Icon(ShumIcons.Back, contentDescription = null) }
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
                        // Only DIRECT shows the chat title as subtitle. Every other page shows the
                        // same fixed tagline.
                        Text(
                            if (page == NearbyPage.DIRECT) chatTitle else uiText(R.string.copy_db7a0e23a115, "Без интернета. Через людей."),
                            color = SettingsMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // This icon is decorative, so it has a null description.
                    Icon(painterResource(R.drawable.ic_nearby_notification), null, Modifier.size(30.dp))
                }
                HorizontalDivider(thickness = 1.5.dp, color = numberInk)
            }
            // Each page keeps its own scroll position.
            val scrollState = key(pageName) { rememberScrollState() }
            // The width is capped at 520dp and centred, so tablets get a readable column.
            // Navigation-bar padding is applied before the scroll, so the inset stays fixed. The
            // 17dp padding comes after the scroll, so it scrolls with the content. The page test
            // tag is the lowercase enum name, e.g. "nearby-page-queue".
            Column(
                Modifier.weight(1f).widthIn(max = 520.dp).fillMaxWidth().align(Alignment.CenterHorizontally)
                    .navigationBarsPadding().verticalScroll(scrollState).padding(17.dp)
                    .testTag("nearby-page-${page.name.lowercase()}"),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (page) {
                    NearbyPage.HOME -> {
                        NearbyHero(
                            if (active) uiText(R.string.copy_2bf0d006cf30, "Ищем помощников") else if (running) uiText(R.string.copy_c7d641b5fdff, "Связь рядом работает") else uiText(R.string.copy_6a10e1d39d66, "Связь через людей"),
                            if (active) uiText(R.string.copy_055f4bf203f8, "При подходящей встрече подготовленные сообщения поедут дальше. Можно вернуться к своим делам.") else uiText(R.string.copy_9ae13aee957f, "Рядом может быть свой человек или незнакомый помощник. Сообщение поедет дальше зашифрованным."),
                            running,
                            permanentError,
                            busy
                        )
                        // While running, HOME offers only Stop. Otherwise the start button appears
                        // only when onStartHelpers is given, and canStartHelpers can disable it.
                        if (running) {
                            ShumButton(if (active) uiText(R.string.copy_b97b6a5faf52, "Остановить встречи") else uiText(R.string.copy_5e3926d5ab91, "Остановить связь"), onStop, ShumIcons.Stop, testTag = "nearby-stop")
                        } else {
                            onStartHelpers?.let { ShumButton(uiText(R.string.copy_90f14de282c9, "Включить встречи"), it, ShumIcons.Network, canStartHelpers, testTag = "nearby-helpers") }
                        }
                        // helperLabel() is called on a nullable receiver without "?.", so it is an
                        // extension that must also handle a null helperReadiness.
                        Text(
                            if (running) uiText(R.string.copy_bd44ae18e2f8, "Отключить можно здесь или в тихом уведомлении.") else helperReadiness.helperLabel(),
                            color = SettingsMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (!running) Text(uiText(R.string.copy_b64b148fc94d, "Поиск с паузами · до 10 минут"), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                        SettingsCard {
                            ShumActionRow(
                                uiText(R.string.copy_df8f4838abb7, "Мои передачи"),
                                ShumIcons.Envelope,
                                { go(NearbyPage.QUEUE) },
                                relayPanel?.let { uiText(R.string.copy_61f71506cb5c, "Передач: {0}", it.own.size) } ?: uiText(R.string.copy_f626784a7582, "Проверяем очередь…"),
                                testTag = "nearby-open-queue"
                            )
                            HorizontalDivider(color = numberInk.copy(alpha = 0.15f))
                            ShumActionRow(
                                if (relay) uiText(R.string.copy_81df3c389c4e, "Подготовить чат") else uiText(R.string.copy_4aee528d8939, "Связаться напрямую"),
                                ShumIcons.Phone,
                                {
                                    // With chooseChat, every tap asks for the chat list again
                                    // before PEOPLE opens. PEOPLE shows the loading state until
                                    // chatChoices arrives.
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
                        // The same option switches also appear on PREPARATION. optionLocked
                        // disables them in both places.
                        NearbyOptions(optionA, onOptionA, optionB, onOptionB, optionLocked)
                        NearbyHint(ShumIcons.Lock, uiText(R.string.copy_04145d0a6a8d, "Текст зашифрован. Передача действует до 6 часов."))
                        SettingsCard {
                            ShumActionRow(
                                uiText(R.string.copy_1a9e01b8b259, "Подготовка и разрешения"),
                                ShumIcons.Shield,
                                { go(NearbyPage.PREPARATION) },
                                if (checking) uiText(R.string.copy_62ed32eb225c, "Проверяем…")
                                else if (helperReadiness?.state == NearbyHelperReadiness.State.READY) uiText(R.string.copy_22d57ee151e0, "Готово к встречам")
                                else uiText(R.string.copy_8517a52ef35d, "Посмотреть, что нужно"),
                                testTag = "nearby-open-preparation"
                            )
                            ShumActionRow(uiText(R.string.copy_b9f1fffef424, "Как это работает"), ShumIcons.Help, { go(NearbyPage.HELP) }, testTag = "nearby-open-help")
                        }
                    }
                    NearbyPage.DIRECT -> {
                        SettingsCard {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Icon(ShumIcons.Person, contentDescription = null, modifier = Modifier.size(32.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(chatTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                    // A known directReadiness label wins over the "checking" text,
                                    // so checking is shown only while readiness is still null.
                                    Text(
                                        directReadiness?.directLabel() ?: if (checking) uiText(R.string.copy_8c76f962dae9, "Проверяем защиту…") else uiText(R.string.copy_7c7307a6e69d, "Личный чат"),
                                        modifier = Modifier.testTag("nearby-direct-readiness"),
                                        color = SettingsMuted,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                        // The title is chosen in precedence order: active, then connected, then
                        // waiting, then running, then idle. The body uses the readiness hint only
                        // when neither active nor connected holds and direct readiness is known
                        // but not READY.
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
                        if (running) {
                            ShumButton(
                                if (active) uiText(R.string.copy_b97b6a5faf52, "Остановить встречи")
                                else if (waiting) uiText(R.string.copy_9df67bd5a10e, "Закончить ожидание")
                                else if (connected) uiText(R.string.copy_396b1abe59ed, "Отключиться")
                                else uiText(R.string.copy_1665372b5e5a, "Остановить поиск"),
                                onStop, ShumIcons.Stop, testTag = "nearby-stop"
                            )
                        } else {
                            // With relay, this button reuses the "start meetings" label but still
                            // calls onTurn, not onStartHelpers. Both this button and the wait
                            // button are gated by canConnect.
                            ShumButton(if (relay) uiText(R.string.copy_90f14de282c9, "Включить встречи") else uiText(R.string.copy_7d70d05a1dc6, "Подключиться сейчас"), onTurn, ShumIcons.Phone, canConnect, testTag = "nearby-connect")
                            // The wait option exists only when onWait is given.
                            onWait?.let { ShumButton(uiText(R.string.copy_d330619bf693, "Ждать · до 10 минут"), it, ShumIcons.Clock, canConnect, secondary = true, testTag = "nearby-wait") }
                        }
                        Text(uiText(R.string.copy_0b66a4ce91f8, "Поиск остановится при низком заряде или экономии энергии."), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                        SettingsCard {
                            ShumActionRow(uiText(R.string.copy_7488d04ce41b, "Встречи с помощниками"), ShumIcons.Network, { go(NearbyPage.HOME) }, testTag = "nearby-open-home")
                            ShumActionRow(uiText(R.string.copy_df8f4838abb7, "Мои передачи"), ShumIcons.Envelope, { go(NearbyPage.QUEUE) }, testTag = "nearby-open-queue")
                            ShumActionRow(uiText(R.string.copy_5ea5c68f20d4, "Подготовка"), ShumIcons.Shield, { go(NearbyPage.PREPARATION) }, testTag = "nearby-open-preparation")
                        }
                        ShumButton(uiText(R.string.copy_891bfe8103c6, "К переписке"), onDismiss, secondary = true, testTag = "nearby-dismiss")
                        if (relay) NearbyHint(ShumIcons.Network, uiText(R.string.copy_77dea8ec1749, "Подготовка включает эстафету: передавать свои сообщения и помогать другим, в том числе незнакомцам. При наличии интернета запас для подготовленных чатов пополняется сам. Поиск включается отдельно. Отключить можно в любой момент."))
                        // Preparing over the internet is disabled while the options are locked or
                        // a check is running.
                        onPrepareInternet?.let { ShumButton(uiText(R.string.copy_652442ef28bc, "Подготовить через интернет"), it, ShumIcons.Wifi, !optionLocked && !checking, secondary = true, testTag = "nearby-prepare") }
                    }
                    NearbyPage.PEOPLE -> {
                        // The branches are checked in order, so an error hides any list. A null
                        // list with a loader present means loading. A null list with no loader
                        // falls through to the empty placeholder.
                        when {
                            errorText != null -> SettingsCard { Text(errorText, Modifier.padding(18.dp), color = MaterialTheme.colorScheme.error) }
                            chatChoices == null && onLoadChats != null -> {
                                SignalTapeProgress(Modifier.fillMaxWidth())
                                Text(uiText(R.string.copy_7f71b88d14d5, "Читаем список личных чатов…"))
                            }
                            // Rows render disabled when onChatChoice is null, and a tap then does
                            // nothing. Test tags use the choice id, e.g. "nearby-select-42".
                            !chatChoices.isNullOrEmpty() -> SettingsCard {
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
                        when {
                            // Here a null panel is treated as a failed read, unlike HOME, where it
                            // shows "checking".
                            relayPanel == null -> Text(uiText(R.string.copy_64391b79bfba, "Не удалось прочитать очередь. Вернись и открой её ещё раз."))
                            relayPanel.own.isEmpty() -> SettingsCard { SettingsPlaceholderRow(null, ShumIcons.Wifi, "Пока нечего передавать", "Когда передадите сообщение рядом, его этап появится здесь.") }
                            else -> relayPanel.own.forEach { item -> SettingsCard(modifier = Modifier.testTag("relay-item-${item.id}")) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(item.recipient, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                    Text(item.preview)
                                    Text(item.state, color = SettingsGreen, style = MaterialTheme.typography.bodyMedium)
                                    // The courier line is hidden when the courier equals the
                                    // localized generic helper label. This comparison only works
                                    // if that value was built with the same uiText string in the
                                    // same language.
                                    if (item.courier != uiText(R.string.copy_b798a37544b6, "Помощник")) Text(uiText(R.string.copy_d4f45022db4c, "Помощник: {0}", item.courier), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                                    Text(uiText(R.string.copy_a7f39dd13a9a, "Оставшийся срок: до {0} мин", item.remainingMinutes), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                                    // Tapping only records the item id in pendingCancelId, which
                                    // is plain remember state and is lost on rotation. The row is
                                    // disabled while optionLocked.
                                    if (item.canCancel) ShumActionRow(uiText(R.string.copy_d77544f45055, "Остановить эстафету"), ShumIcons.Stop, { pendingCancelId = item.id }, enabled = !optionLocked, destructive = true, testTag = "relay-cancel-${item.id}")
                                }
                            } }
                        }
                        SettingsSectionLabel(uiText(R.string.copy_e445cbae2bdd, "ПОМОГАЮ ДРУГИМ"))
                        SettingsCard { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            // Without a panel, both counts show 0 instead of an error.
                            Text(uiText(R.string.copy_f510854dfb12, "Посылок: {0} · подтверждений: {1}", relayPanel?.carrying ?: 0, relayPanel?.returning ?: 0))
                            Text(uiText(R.string.copy_6da2190cc643, "Текст чужих сообщений недоступен"), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
                            if (relayPanel != null) Text(
                                uiText(R.string.copy_cc93d8ae49e9, "В памяти: {0} КБ из 4096 КБ", (relayPanel.storedBytes + 1023) / 1024),
                                color = SettingsMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        } }
                        NearbyHint(ShumIcons.Wifi, uiText(R.string.copy_d1d6d9426996, "Если у помощника появится интернет, он сможет передать сообщение через сервер."))
                    }
                    NearbyPage.PREPARATION -> {
                        // The when covers null and every State value, so adding a state to
                        // NearbyHelperReadiness means adding a branch here.
                        val preparationBody = when (helperReadiness?.state) {
                            null -> uiText(R.string.copy_708bf0fda04f, "Проверяем данные на этом телефоне…")
                            NearbyHelperReadiness.State.READY -> uiText(R.string.copy_a6b8fda6b1c6, "Подготовка сохранена на телефоне. Поиск включается отдельно.")
                            NearbyHelperReadiness.State.NEEDS_PERMISSION -> uiText(R.string.copy_338472ba4a8b, "Разреши эстафету и участие незнакомых помощников. Это ещё не запускает поиск.")
                            NearbyHelperReadiness.State.NEEDS_SYNC -> uiText(R.string.copy_285c0347fa39, "Подключись к интернету и открой shumIM. Подготовка обновится при синхронизации.")
                            NearbyHelperReadiness.State.SERVER_KEY_CHANGED -> uiText(R.string.copy_35d8e1f8fbe3, "Данные защиты сервера изменились. Повторное включение не поможет: нужно обновление подготовки.")
                        }
                        // The preparation hero never shows a running state or an error, and its
                        // busy indicator follows checking.
                        NearbyHero(helperReadiness.helperLabel(), preparationBody, false, null, checking)
                        Text(helperReadiness.helperLabel(), modifier = Modifier.testTag("nearby-helper-readiness"), style = MaterialTheme.typography.bodyMedium)
                        directReadiness?.let {
                            SettingsCard {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text(it.directLabel(), fontWeight = FontWeight.Bold)
                                    Text(it.directHint(), style = MaterialTheme.typography.bodySmall)
                                    Text(it.relayLabel(), modifier = Modifier.testTag("nearby-relay-readiness"), color = SettingsGreen)
                                    // expiresAt is read as epoch milliseconds and formatted in the
                                    // device's default locale and time zone. The line is shown
                                    // only when relay is READY and a time exists.
                                    if (it.relay == NearbyChatReadiness.Relay.READY && it.expiresAt != null) Text(uiText(R.string.copy_c29a7abd4c9b, "Подготовлено до ") + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it.expiresAt)), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        NearbyHint(ShumIcons.Phone, uiText(R.string.copy_7496c569e6e2, "Если нужны разрешения телефона, Android запросит их при включении связи. Неполученное разрешение не считается готовностью."))
                        NearbyHint(ShumIcons.Help, uiText(R.string.copy_fe8c6e0e94a9, "Тихое уведомление остаётся во время работы. Кнопка «Отключить» останавливает режим."))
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
                                if (relay) {
                                    // The expanded flag survives rotation but is discarded when
                                    // relay turns false or the page is left, because its
                                    // composition is removed.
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
                        // This goes to the same start page that back() uses, so "Got it" and back
                        // lead to the same place.
                        ShumButton(uiText(R.string.copy_e2ce86b38fd5, "Понятно"), { go(if (chooseChat) NearbyPage.HOME else NearbyPage.DIRECT) })
                    }
                }
            }
        }
    }
}
