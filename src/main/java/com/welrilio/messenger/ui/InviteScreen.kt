/*
 * Shows an invite sign-up form and, when onRecover is given, a welcome screen before it. The
 * choice flag decides which one is composed. Submitting the form runs onRedeemInvite in a
 * coroutine and passes its result to onActivated. If that call fails, the form shows an error and
 * unlocks. While a request is running, back navigation and the button are both disabled.
 */
package com.welrilio.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.RedeemedInvite

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun InviteScreen(
    onRedeemInvite: suspend (code: String, name: String, avatar: String) -> RedeemedInvite,
    onActivated: (RedeemedInvite) -> Unit,
    onRecover: (() -> Unit)? = null,
) {
    // Когда есть onRecover, первым показываем welcome, а не экран приглашения.
    // rememberSaveable переживает пересоздание Activity.
    var choice by rememberSaveable { mutableStateOf(onRecover == null) }
    // Unlike choice, these fields use plain remember, so the typed code, name, avatar and error
    // are lost when the Activity is recreated.
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var avatar by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Клавиатуру и фокус уводим явно при «Назад».
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Setting choice to false makes the next composition take the welcome branch. Callers reach
    // this only when onRecover is non-null.
    fun backToChoice() {
        // Пока идёт проверка кода, «Назад» не даём.
        if (submitting) return
        focusManager.clearFocus(force = true)
        keyboard?.hide()
        choice = false
    }

    // This handler is disabled while the welcome is showing, or when there is no onRecover. In
    // those cases the system back press goes to outer handlers instead.
    BackHandler(enabled = choice && onRecover != null) { backToChoice() }

    // The early return keeps the form out of the composition entirely while the welcome is
    // showing.
    if (!choice && onRecover != null) {
        ShumNumberWelcome(
            onSignIn = onRecover,
            onInvitation = {
                choice = true
            },
        )
        return
    }
    val backLabel = uiText(R.string.copy_a376339d95cb, "У меня приглашение")
    // Reaching this point means choice is true or onRecover is null. In the second case onBack is
    // null, so a back action exists only when there is a welcome to return to.
    NumberPage(
        title = backLabel,
        onBack = if (choice && onRecover != null) ({ backToChoice() }) else null,
        backEnabled = !submitting,
        backVisible = choice,
    ) {
        NumberCard(kind = NumberPaperKind.Sheet) {
            Text(
                uiText(R.string.copy_febc845e728f, "Давай знакомиться"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                uiText(R.string.copy_76b488865567, "Введи одноразовый код приглашения, выбери имя и аватар."),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The field accepts any length, but the button enables only at exactly 8 characters.
            // For example, 7 or 9 characters leave it disabled.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth().testTag("invite-code"),
                singleLine = true,
                label = { Text(uiText(R.string.copy_e250fe0d6059, "Код приглашения")) },
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth().testTag("invite-name"),
                singleLine = true,
                label = { Text(uiText(R.string.copy_cbf0d4748cbe, "Имя")) },
            )
            Text(uiText(R.string.copy_c52ca3dd0b97, "Выбери аватар"), style = MaterialTheme.typography.titleMedium)
            // Picking an avatar also clears any previous error message.
            BuiltInAvatarPicker(
                selectedAvatarId = avatar,
                onSelect = {
                    avatar = it
                    error = null
                },
                modifier = Modifier.height(310.dp),
            )
            // The avatar is copied into a local val because a delegated var cannot be smart-cast
            // to non-null.
            NumberButton(
                text = if (submitting) uiText(R.string.copy_62ed32eb225c, "Проверяем…")
                else uiText(R.string.copy_966012379082, "Принять приглашение"),
                onClick = {
                    val selected = avatar
                    if (selected != null) {
                        // This is set before launching so that the enabled condition and the back
                        // guard both lock at once, preventing a double submit.
                        submitting = true
                        error = null
                        scope.launch {
                            try {
                                // The code and name are passed as typed, without trimming. On
                                // success, submitting stays true, so the form remains locked.
                                onActivated(onRedeemInvite(code, name, selected))
                            } catch (error: CancellationException) {
                                throw error
                            } catch (throwable: Throwable) {
                                // Resetting submitting re-enables the button and back navigation
                                // so the user can retry.
                                submitting = false
                                error = throwable.message ?: uiText(R.string.copy_41679ea6d3d0, "Не удалось войти")
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("activate"),
                enabled = code.length == 8 && name.isNotBlank() && avatar != null && !submitting,
                loading = submitting,
            )
            // The error is cleared by a new submit or an avatar pick, but typing in the fields
            // does not clear it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp)) }
        }
    }
}
