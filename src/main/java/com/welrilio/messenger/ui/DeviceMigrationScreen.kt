/*
 * Shows a full-screen form that takes a 12-character migration code and exchanges it for a
 * DeviceCredential. Typed text is normalized and capped before it reaches the code state, and that
 * state decides whether the submit button is enabled. Submitting runs onMigrate in a coroutine
 * tied to this composition and passes the result to onMigrated. A failure clears the busy flag and
 * shows the error text. recoveringAccess only switches the headline, body and button wording.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceCredential
import com.welrilio.messenger.network.DeviceMigrationClient

import kotlinx.coroutines.launch

@Composable
fun DeviceMigrationScreen(
    recoveringAccess: Boolean = false,
    onMigrate: suspend (String) -> DeviceCredential,
    onMigrated: (DeviceCredential) -> Unit,
    onLater: () -> Unit,
) {
    // Always holds normalized text of at most 12 characters, so the button's length check can test
    // for exactly 12.
    var code by remember { mutableStateOf("") }
    // Null hides the message line. Both the progress text and failure messages are stored here.
    var status by remember { mutableStateOf<String?>(null) }
    // Disables both buttons and shows InlineSignalTape on the submit button. It is reset only on
    // failure, so after success the form stays locked until the caller replaces the screen.
    var submitting by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so leaving the screen cancels a migration call that
    // is still running.
    val scope = rememberCoroutineScope()

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // imePadding plus verticalScroll keep the field and buttons reachable while the keyboard
        // is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UzelMark(Modifier.size(92.dp))
            Spacer(Modifier.height(18.dp))
            Text(
                if (recoveringAccess) {
                    uiText(R.string.copy_9cc7e6fcee3e, "Восстановим связь")
                } else {
                    uiText(R.string.copy_283abf3fd8cd, "Защитим этот телефон")
                },
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (recoveringAccess) {
                    uiText(R.string.copy_2dbf85377785, "Доступ этого телефона нужно обновить. Введи одноразовый код — история, черновик и сообщения в очереди останутся на месте.")
                } else {
                    uiText(R.string.copy_99386b7880b7, "Введи одноразовый код переноса. История, черновик и сообщения в очереди останутся на месте.")
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { code = DeviceMigrationClient.normalizeMigrationCode(it).take(12) },
                modifier = Modifier.fillMaxWidth().testTag("migration-code"),
                label = { Text("Код") },
                singleLine = true,
            )
            Spacer(Modifier.height(14.dp))
            Button(
                onClick = {
                    submitting = true
                    status = uiText(R.string.copy_6b6893976ace, "Проверяем код…")
                    scope.launch {
                        // onMigrated runs only after onMigrate returns. runCatching catches any
                        // Throwable from either call, including a cancellation while the request
                        // is pending.
                        runCatching { onMigrated(onMigrate(code)) }
                            .onFailure {
                                submitting = false
                                // The exception's own message is shown as-is when present. The
                                // fixed fallback text is used only when the message is null.
                                status = it.message ?: uiText(R.string.copy_f7317871228c, "Не удалось защитить телефон")
                            }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("migrate-device"),
                enabled = code.length == 12 && !submitting,
            ) {
                if (submitting) {
                    InlineSignalTape()
                }
                Text(
                    if (recoveringAccess) {
                        uiText(R.string.copy_446774b3f0f2, "Восстановить связь")
                    } else {
                        uiText(R.string.copy_cda9dc3d48fa, "Защитить телефон")
                    },
                )
            }
            // Disabled while submitting, so the user cannot leave in the middle of a migration
            // through this button.
            TextButton(
                onClick = onLater,
                modifier = Modifier.fillMaxWidth().testTag("migration-later"),
                enabled = !submitting,
            ) {
                Text(uiText(R.string.copy_38a84107d284, "Позже"))
            }
            status?.let {
                // Uses the error color for every status, including the in-progress message.
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
