package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.ShumNumberProfile
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.formatShumNumber
import com.welrilio.messenger.data.socialErrorText
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.CoroutineScope

// Content of the card for a found number in the search dialog: the headline,
// avatar, name, number and the action for the current relationship state.
@Composable
private fun ColumnScope.NumberCardContent(
    sent: Boolean,
    status: String?,
    operation: SocialOperation?,
    model: ChatViewModel,
    profile: ShumNumberProfile,
    myDeviceId: String?,
    contact: PersonalContact?,
    busy: Boolean,
    scope: CoroutineScope,
    saved: MutableState<Boolean>,
    retrying: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onOpenConversation: (String) -> Unit,
    accepting: MutableState<Boolean>,
    adding: MutableState<Boolean>,
    searchError: MutableState<String?>,
    errorText: State<String?>,
) {
    // Sent is checked first, so a request sent from this dialog keeps its headline even while
    // status still reads "pending". Saved only counts when status is neither "accepted" nor
    // "pending".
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
            Text(
                formatShumNumber(profile.number),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    NumberRule()
    // Branch order sets precedence. A failed operation hides every other action, and your own
    // number is caught before the status checks, so it gets no add or accept button.
    when {
        operation != null -> {
            // A failed operation shows its error and a button to handle it.
            Text(
                socialErrorText(operation.error),
                color = MaterialTheme.colorScheme.error,
            )
            ShumSettingsButton(
                onClick = {
                    onSettingsClick(model, operation, saved, retrying)
                },
                primary = true,
            ) {
                Text("Повторить")
            }
        }
        profile.deviceId == myDeviceId ->
            Text(uiText(R.string.copy_52560b06d51f, "Это твой номер"))
        status == "accepted" -> {
            val targetConversationId = contact?.conversationId
            // With no known conversation for the contact, the accepted state shows no action at
            // all.
            if (targetConversationId != null) {
                NumberButton(
                    uiText(R.string.copy_e6463e399d9d, "Открыть чат"),
                    onClick = {
                        onDismiss()
                        onOpenConversation(targetConversationId)
                    },
                )
            }
        }
        // Reached only with no failed operation, a number that is not yours and a status other
        // than "accepted". Once saved or sent, the waiting row below replaces these buttons.
        !saved.value && !sent -> {
            when (status) {
                "pending" -> {
                    // They asked for us: the action is answering their request.
                    val prompt = if (accepting.value && busy) {
                        uiText(R.string.copy_5787e7608fec, "Принимаем…")
                    } else {
                        uiText(R.string.copy_f03c7e4857ec, "Принять запрос")
                    }
                    NumberButton(
                        text = prompt,
                        enabled = !busy,
                        loading = accepting.value && busy,
                        onClick = { onAcceptClick(model, profile, contact, accepting) },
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
                    // Unlike accept, the spinner follows adding alone, while the button is still
                    // disabled whenever busy is set.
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
                NumberSymbol(NumberSymbolKind.Clock, Modifier.size(30.dp))
                // With sent, the text waits for the other side to confirm. Without it, the text
                // says the request is kept on the phone and goes out once a connection appears.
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
    // The search error is shown under every branch, including the own-number and accepted states.
    searchError.value?.let {
        Text(
            it,
            modifier = Modifier.testTag("shum-number-search-error"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // The shared error text appears only while accepting is set, so errors from other actions are
    // not shown through it here.
    if (accepting.value) {
        errorText.value?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
        }
    }
}
