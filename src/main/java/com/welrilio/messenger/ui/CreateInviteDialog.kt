/*
 * Lets the user choose whether a new member may invite others, asks the caller's suspend callback
 * for a one-time invite code, then shows that code with a button that copies it to the clipboard.
 * All state lives in remembered Compose state. The create or retry button increments requestId,
 * which restarts the LaunchedEffect that calls onCreateInvite with the current switch value. The
 * dialog body shows one of four views, checked in this order: loading, error, created code, or the
 * permission switch.
 */
package com.welrilio.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.CreatedInvite
import com.welrilio.messenger.ui.theme.svoiEmerald
import com.welrilio.messenger.ui.theme.svoiMuted
import java.util.concurrent.CancellationException

/**
 * Shows the invite dialog. The caller owns the request and the closing: onCreateInvite gets the
 * can-invite flag and must return the created invite or throw, and every dismissal path calls
 * onDismiss directly.
 */
@Composable
fun CreateInviteDialog(
    onCreateInvite: suspend (Boolean) -> CreatedInvite,
    onDismiss: () -> Unit,
) {
    var loading by remember { mutableStateOf(false) }
    var invite by remember { mutableStateOf<CreatedInvite?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }
    // Read only when a request starts. The switch appears only in the initial view, so a retry
    // after an error reuses the value chosen before the first attempt.
    var canInvite by remember { mutableStateOf(false) }
    // Key of the LaunchedEffect. Each increment cancels any running request and starts a new one;
    // for example, 0 becomes 1 on the first tap and launches the request. It starts at 0 so the
    // first composition launches nothing.
    var requestId by remember { mutableIntStateOf(0) }
    val context = LocalContext.current

    LaunchedEffect(requestId) {
        // 0 means no code has been requested yet
        if (requestId == 0) return@LaunchedEffect
        loading = true
        // Clears the previous failure so a retry does not keep the old message once loading
        // finishes with a success.
        error = null
        // runCatching also catches coroutine cancellation, which is why the failure branch checks
        // for it.
        runCatching { onCreateInvite(canInvite) }
            .onSuccess {
                invite = it
                loading = false
            }
            .onFailure {
                // Rethrows so Compose can cancel this coroutine when requestId changes or the
                // dialog leaves composition. Without this, a cancelled request would be shown as
                // an error and would write state after cancellation.
                if (it is CancellationException) throw it
                // Shows the exception's own message, and falls back to the localized default only
                // when the message is null.
                error = it.message ?: uiText(R.string.copy_6ecf3ad34a89, "Не удалось создать код")
                loading = false
            }
    }

    ShumAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(uiText(R.string.invite_code_title, "Код приглашения")) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The order of these checks matters. Loading wins over a stale error or invite,
                // and an error wins over the form, so only one view shows at a time.
                when {
                    loading -> {
                        SignalTapeProgress()
                        Text(uiText(R.string.copy_5ad395c96e15, "Создаём одноразовый код…"), color = svoiMuted)
                    }
                    error != null -> {
                        // The !! is required because a delegated state property cannot be
                        // smart-cast, even though the branch condition has just checked it.
                        Text(error!!, color = MaterialTheme.colorScheme.error)
                    }
                    invite != null -> {
                        Text(
                            text = if (canInvite) {
                                uiText(
                                    R.string.copy_296723d0eb7b,
                                    "Этот человек сможет общаться и создавать одноразовые приглашения. Код действует 24 часа и только один раз.",
                                )
                            } else {
                                uiText(
                                    R.string.copy_68f90c9d56f0,
                                    "Этот человек сможет общаться, но не приглашать других. Код действует 24 часа и только один раз.",
                                )
                            },
                            color = svoiMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The test tag lets UI tests read the generated code.
                        Text(
                            text = invite!!.code,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("created-invite-code"),
                            color = svoiEmerald,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 3.sp,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        // Nothing resets copied, so after the first copy the confirmation stays
                        // visible for as long as the dialog is shown.
                        if (copied) {
                            Text(
                                text = uiText(R.string.copy_d2d08c715ee6, "Скопировано"),
                                modifier = Modifier.fillMaxWidth(),
                                color = svoiEmerald,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    else -> {
                        // The initial state, before any request or result. This is the only view
                        // where the permission can be chosen.
                        Text(
                            uiText(R.string.copy_2c8896ddcaa6, "Выбери права нового участника перед созданием кода."),
                            color = svoiMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                            ) {
                                Text(
                                    uiText(R.string.copy_cd01d3c615e6, "Может приглашать"),
                                    fontWeight = FontWeight.Medium,
                                )
                                Text(
                                    uiText(
                                        R.string.copy_7748013c8f17,
                                        "Разрешить создавать одноразовые коды для новых участников",
                                    ),
                                    color = svoiMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Changes only the flag that the next request will send; toggling it
                            // does not start a request.
                            Switch(
                                checked = canInvite,
                                onCheckedChange = { canInvite = it },
                                modifier = Modifier.testTag("invite-can-invite"),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            val code = invite?.code
            if (code != null) {
                // Shown once an invite exists. The local code is captured so the click handler
                // copies exactly the displayed value.
                ShumButton(
                    text = uiText(R.string.copy_f02956c16588, "Скопировать"),
                    icon = ShumIcons.Envelope,
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("shumIM invite", code))
                        copied = true
                    },
                    testTag = "copy-invite",
                )
            } else if (!loading) {
                // Hidden while loading, so a second tap cannot restart a request that is in
                // flight. After a failure the same button becomes a retry that increments
                // requestId again.
                ShumButton(
                    text = if (error == null) {
                        uiText(R.string.copy_cf2b3c2101b2, "Создать код")
                    } else {
                        uiText(R.string.copy_5189135a6110, "Повторить")
                    },
                    icon = ShumIcons.Envelope,
                    onClick = { requestId++ },
                    testTag = "create-invite-code",
                )
            }
        },
        dismissButton = {
            ShumButton(
                text = if (invite == null) {
                    // Before an invite exists, closing the dialog means cancelling; afterwards the
                    // same button means done. Both call onDismiss.
                    uiText(R.string.copy_8fbe9b75cbdf, "Отмена")
                } else {
                    uiText(R.string.copy_ef05d57959cf, "Готово")
                },
                onClick = onDismiss,
                secondary = true,
            )
        },
    )
}
