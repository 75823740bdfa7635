/*
 * Runs the on-device logout flow in Compose with two screens: a confirmation dialog that calls the
 * caller's suspend logout action, and a full-screen prompt for retrying a logout that did not
 * finish. The dialog keeps three remembered values. The checkbox flag gates the confirm button,
 * the busy flag locks every control and the dismiss request while the call runs, and the error
 * text is cleared on each attempt and set when the call throws. Logout and navigation are left to
 * the callbacks.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun AccountLogoutDialog(
    onDismiss: () -> Unit,
    onRecovery: () -> Unit,
    onLogout: suspend () -> Unit,
) {
    // Starts false whenever the dialog enters composition, so confirm stays disabled until the box
    // is ticked again. Plain remember does not keep this value across configuration changes.
    var codeSaved by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope belongs to the dialog's composition, so a running onLogout is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Outside taps and back presses are ignored while busy, so the dialog cannot close in the
    // middle of a logout.
    ShumAlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            ShumSettingsButton(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // Cancellation is rethrown instead of being shown as an error, so leaving
                        // the composition never writes an error message. The finally block still
                        // clears busy in every case, which re-enables the controls so the user can
                        // retry after a failure.
                        try {
                            onLogout()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The exception's own message is preferred. The uiText fallback
                            // appears only when that message is null.
                            error = e.message ?: uiText(
                                R.string.copy_8f4b823ee59d,
                                "Не удалось выйти. Попробуй ещё раз.",
                            )
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.testTag("logout-confirm"),
                enabled = codeSaved && !busy,
                emphasized = true,
            ) {
                // While busy, InlineSignalTape is shown beside the in-progress label.
                if (busy) {
                    InlineSignalTape()
                }
                Text(if (busy) uiText(R.string.copy_78e2fefd9b01, "Выходим…") else uiText(R.string.copy_5690c2e63b9d, "Выйти"))
            }
        },
        dismissButton = {
            ShumSettingsButton(
                onClick = onDismiss,
                enabled = !busy,
                emphasized = true,
            ) {
                Text(uiText(R.string.copy_d0755457cb11, "Отмена"))
            }
        },
        title = { Text(uiText(R.string.copy_826410664f7b, "Выйти из аккаунта на устройстве?")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    uiText(
                        R.string.copy_6d34bee8e676,
                        "Переписка останется на этом телефоне. Чтобы вернуться к ней, войди в прежний шум‑номер с кодом восстановления.",
                    )
                )
                Text(
                    uiText(
                        R.string.copy_f304b1a59283,
                        "После выхода можно войти в другой аккаунт или создать новый по приглашению."
                    )
                )
                // Recovery is handed to the callback. Nothing here checks that a code was actually
                // made; only the user's checkbox tick, together with not being busy, enables
                // confirm.
                ShumSettingsButton(
                    onClick = onRecovery,
                    modifier = Modifier.testTag("logout-recovery"),
                    enabled = !busy,
                    emphasized = true,
                ) {
                    Text(uiText(R.string.copy_c69cd45802e9, "Подготовить код восстановления"))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Locked while busy, so the confirm gate cannot be toggled during a running
                    // logout.
                    Checkbox(
                        checked = codeSaved,
                        onCheckedChange = { codeSaved = it },
                        enabled = !busy,
                        modifier = Modifier.testTag("logout-code-saved"),
                    )
                    Text(
                        uiText(R.string.copy_4d73c195c387, "Номер и код сохранены"),
                        modifier = Modifier.weight(1f),
                    )
                }
                // Shown only after a failed attempt, and cleared again as soon as confirm is
                // pressed.
                error?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("logout-error"),
                    )
                }
            }
        },
    )
}

@Composable
internal fun LogoutRetryScreen(onRetry: () -> Unit) {
    // Fills the screen and offers no dismiss, so onRetry is the only way forward.
    // systemBarsPadding keeps the content clear of the system bars.
    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(uiText(R.string.copy_e6e6d7897868, "Не удалось завершить выход"), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            Text(uiText(R.string.copy_dc3629c4a2e6, "Переписка сохранена. Повтори попытку, прежде чем входить в другой аккаунт."))
            Spacer(Modifier.height(20.dp))
            ShumSettingsButton(onClick = onRetry) {
                Text(uiText(R.string.copy_1726054815c9, "Повторить выход"))
            }
        }
    }
}
