package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.ShumNumberBlock
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.socialErrorText
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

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
    Text(
        "shumIM",
        Modifier.fillMaxWidth(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp),
    )
        // The number, copy button, switch and recovery button appear only once a number is loaded.
        // While it is null, only the notices below can show.
        ownNumberState.value?.let { number ->
                NumberDigits(number.number, Modifier.testTag("own-shum-number"))
                Text(
                    if (number.discoverable)
                        uiText(R.string.copy_3c70bdca93c4, "Дай номер друзьям — они найдут тебя в shumIM.")
                    else uiText(R.string.copy_10d49483c5b4, "Твой номер остаётся с тобой, даже если поиск выключен."),
                    Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                NumberButton(
                    if (copied.value) uiText(R.string.copy_89381c0c8124, "Номер скопирован") else uiText(R.string.copy_8517207bd8c8, "Скопировать номер"),
                    remember(clipboard, number) { { copyNumber(clipboard, number, copied, loadError) } },
                    Modifier.testTag("copy-shum-number"),
                    filled = true,
                    fullWidth = true,
                )
                NumberRule(true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(uiText(R.string.copy_57a5f8717f80, "Находить меня по номеру"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // Disabled while a privacy save is pending, a load is running or a load error
                    // is shown, so a new change can't be queued on top of an unsaved one or an
                    // unknown state. Toggling queues a "number-privacy" action and doesn't change
                    // the number here, so the switch keeps showing number.discoverable until
                    // ownNumberState is updated.
                    Switch(
                        checked = number.discoverable,
                        enabled = !savingNumberPrivacy && !loading.value && loadError.value == null,
                        onCheckedChange = remember(scope, model, queueDialogActionTag) {
                            { enabled ->
                                queueDialogAction(scope, model, queueDialogActionTag, loadError, JSONObject().put("kind","number-privacy").put("discoverable",enabled))
                            }
                        },
                        modifier = Modifier.testTag("shum-number-discoverable"),
                        colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF27292C), checkedTrackColor = Color(0xFFB8D7CB)),
                    )
                }
                Text(
                    if (number.discoverable) {
                        uiText(R.string.copy_0987b5760365, "Добавление в «Свои» — только с твоего согласия.")
                    } else {
                        uiText(R.string.copy_8f625a42f81d, "Поиск выключен. Новые люди не найдут тебя по номеру. Твои «Свои» останутся на месте.")
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                NumberButton(uiText(R.string.copy_f654d725ee86, "Код восстановления"), startRecovery, secondary = true, fullWidth = true, symbol = NumberSymbolKind.Key)
            }
        if (loading.value) SignalTapeProgress()
        if (savingNumberPrivacy) Text(uiText(R.string.copy_2db7acce6bff, "Сохраняем изменение. При отсутствии сети оно дождётся подключения."), style = MaterialTheme.typography.bodySmall)
        // Only queued operations with an error are listed, each with its own retry. Those still
        // pending are covered by the saving notice.
        queuedOperations.filter { it.error != null }.forEach { operation ->
            Text(socialErrorText(operation.error), color = MaterialTheme.colorScheme.error)
            ShumSettingsButton(remember(model, operation) { { retrySocialOperation(model, operation) } }, secondary = true) { Text("Повторить") }
        }
        loadError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // A retry is asked for by changing retryNumber; its value only has to change. It is
            // disabled while a load or a privacy save is in progress.
            ShumSettingsButton(
                remember { { retryNumber.intValue += 1 } },
                enabled = !loading.value && !savingNumberPrivacy,
                secondary = true,
            ) { Text("Повторить") }
        }
        // The blocked-requests section, with its divider, is left out when the list is empty.
        if (shumNumberBlocks.value.isNotEmpty()) {
            NumberRule(true)
            Text(uiText(R.string.copy_b05fe276495c, "Заблокированные запросы"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(uiText(R.string.copy_f0cc847ee4a1, "Разблокировка разрешит новые запросы. В «Свои» человек сам не добавится."), style = MaterialTheme.typography.bodySmall)
            shumNumberBlocks.value.forEach { blocked ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    AvatarImage(blocked.avatarId, null, Modifier.size(48.dp))
                    Text(blocked.displayName, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                // Unlike the switch, unblocking is blocked only by a pending privacy save, not by
                // a load or a load error.
                NumberButton(
                    uiText(R.string.copy_c57a3d4ad315, "Разблокировать"),
                    remember(scope, model, queueDialogActionTag, blocked) {
                        {
                            // This sends blocked=false for this device id only. As the notice
                            // above says, it allows new requests and doesn't add the person to
                            // «Свои».
                            queueDialogAction(scope, model, queueDialogActionTag, loadError, JSONObject().put("kind","number-block").put("peerDeviceId",blocked.deviceId).put("blocked",false))
                        }
                    },
                    enabled = !savingNumberPrivacy,
                    secondary = true,
                    fullWidth = true,
                )
            }
        }
        Text(uiText(R.string.copy_d2fcb88ee15a, "Пальто оставь себе :)"), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
}
