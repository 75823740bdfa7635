/*
 * Runs a recovery-code flow in one Compose screen. With setup true it creates or replaces a code;
 * otherwise it restores an account from a number and an old code. A LaunchedEffect keyed on
 * attempt loads the controller's pending operation. When nothing is pending, it loads either the
 * setup status or whether restore is available. Every button goes through action, which uses the
 * busy flag to allow one job at a time and then re-reads the pending operation. The card content
 * depends on completed first, then on the operation's phase, then on setup. recoveryErrorText
 * turns any exception from the controller into the message shown under the card.
 */
package com.welrilio.messenger.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.normalizeShumNumber
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.RecoveryKind
import com.welrilio.messenger.network.RecoveryOperation
import com.welrilio.messenger.network.RecoveryPhase
import com.welrilio.messenger.network.ShumRecoveryCode
import com.welrilio.messenger.network.ShumRecoveryController
import com.welrilio.messenger.network.TransportException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * setup selects between the create/replace flow and the restore flow. onFinished runs after Done,
 * after a successful discard, or when leaving setup with an operation still pending.
 * onLeavePending runs only when leaving a restore whose operation is SENT or ACKNOWLEDGED, so that
 * operation is kept.
 */
@Composable
fun ShumRecoveryScreen(
    controller: ShumRecoveryController,
    setup: Boolean,
    onFinished: () -> Unit,
    onLeavePending: () -> Unit
) {
    // Holds the controller's pending operation, where null means the entry form is shown. It is
    // overwritten by the load effect and again by the refresh at the end of every action.
    var operation by remember { mutableStateOf<RecoveryOperation?>(null) }
    // ownNumber is filled only in setup mode from controller.status(), and the create button stays
    // disabled while it is null.
    var ownNumber by remember { mutableStateOf<OwnShumNumber?>(null) }
    // Holds the counter from controller.status(), where 0 means no code exists yet. It changes the
    // headline, the button label and the "previous code still valid" note, and it is passed to
    // prepareSetup.
    var revision by remember { mutableLongStateOf(0L) }
    // Stays false until loading succeeds, and gates both the create button and the restore
    // Continue button.
    var available by remember { mutableStateOf(false) }
    // Starts true, so controls stay disabled in the first frame until the load effect finishes.
    var busy by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the load effect. Both the error Retry button and "start again"
    // use it.
    var attempt by remember { mutableIntStateOf(0) }
    var number by remember { mutableStateOf("") }
    var oldEntryCode by remember { mutableStateOf("") }
    var saved by remember { mutableStateOf(false) }
    // The State object is kept separately so it can be passed to codeSavedComplete, while the
    // completed delegate reads and writes the same value here.
    val completedState = remember { mutableStateOf(false) }
    var completed by completedState
    // When true, it switches the copy button's label. The effect below clears it after 2.5
    // seconds.
    var copiedSecret by remember { mutableStateOf(false) }
    // Empty until "Done" in the acknowledged step sets it.
    val restoredNumberState = remember { mutableStateOf("") }
    val restoredNumber by restoredNumberState
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on copiedSecret, so copying again while it is already true does not restart the 2500
    // ms timer.
    LaunchedEffect(copiedSecret) {
        if (copiedSecret) {
            delay(2_500)
            copiedSecret = false
        }
    }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs on first composition and again whenever attempt changes; changing attempt cancels a
    // running load first.
    LaunchedEffect(attempt) {
        busy = true
        errorText = null
        try {
            operation = controller.pending()
            // An operation already ACKNOWLEDGED is submitted again right after loading. operation
            // is not re-read after this call, so the card keeps showing the acknowledged phase.
            if (operation?.phase == RecoveryPhase.ACKNOWLEDGED) controller.submit()
            // With nothing pending, each branch runs exactly one check. Restore mode first asks
            // whether the restore already finished. Setup mode loads the own number and revision,
            // and marks the flow available only if that call does not throw. The restore form's
            // availability comes from controller.available().
            if (operation == null) {
                if (!setup && controller.restored()) {
                    completed = true
                } else if (setup) {
                    val (own, counter) = controller.status()
                    ownNumber = own
                    revision = counter
                    available = true
                } else {
                    available = controller.available()
                    if (!available) {
                        errorText = uiText(
                            R.string.copy_6505e2fc826c,
                            "Восстановление сейчас недоступно. Проверь соединение и попробуй снова."
                        )
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorText = recoveryErrorText(error)
        } finally {
            // busy is cleared in finally, so a failed load still re-enables the controls,
            // including the Retry button.
            busy = false
        }
    }

    // Runs the block, then re-reads the pending operation and whether the restore already finished.
    fun action(block: suspend () -> Unit) {
        // Taps arriving while the load or another action is running are dropped. Only one action
        // block runs at a time from this screen.
        if (busy) return
        busy = true
        errorText = null
        // Runs in the composition's scope, so the job outlives recomposition but is cancelled when
        // the screen leaves composition.
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                errorText = recoveryErrorText(error)
            } finally {
                // The refresh runs even after the block failed. If the refresh also throws, its
                // message replaces the block's error. A finished restore clears any error because
                // the restored state outranks it.
                try {
                    operation = controller.pending()
                    if (!setup && controller.restored()) {
                        completed = true
                        errorText = null
                    }
                } catch (error: Exception) {
                    errorText = recoveryErrorText(error)
                }
                // busy drops only after the refresh, so buttons are never enabled over a stale
                // operation.
                busy = false
            }
        }
    }

    // In setup mode, any pending operation is left as is and the screen just finishes. Otherwise a
    // null, REJECTED or other phase is discarded before onFinished, and SENT or ACKNOWLEDGED is
    // kept via onLeavePending. For example, a rejected restore is discarded, while a rejected
    // setup is not.
    fun leave() {
        // Back and the bottom button are ignored while a network call runs.
        if (busy) return
        val pending = operation
        if (setup && pending != null) {
            onFinished()
            return
        }
        // A null pending operation has a null phase, which matches neither phase, so discard also
        // runs when nothing is pending.
        if (pending?.phase != RecoveryPhase.SENT && pending?.phase != RecoveryPhase.ACKNOWLEDGED) {
            action {
                controller.discard()
                // onFinished is reached only if discard did not throw. On failure the error is
                // shown and the screen stays.
                onFinished()
            }
            return
        }
        onLeavePending()
    }
    // System back uses the same rules as the on-screen back button.
    BackHandler { leave() }
    // Snapshot of the operation state, so the branches below can smart-cast it and read one
    // consistent value.
    val current = operation
    val sent = current?.phase == RecoveryPhase.SENT
    val rejected = current?.phase == RecoveryPhase.REJECTED
    NumberPage(
        if (setup) {
            uiText(R.string.copy_f654d725ee86, "Код восстановления")
        } else {
            uiText(R.string.copy_539bfd8f451a, "Вернуть свой номер")
        },
        ::leave,
        !busy,
        completed to current?.phase
    ) {
        // The Sheet style is used once finished or while the operation is SENT; the Envelope style
        // is used otherwise.
        NumberCard(
            if (completed || sent) {
                NumberPaperKind.Sheet
            } else {
                NumberPaperKind.Envelope
            }
        ) {
            // rejected is tested before completed and sent, so a rejection always shows its own
            // symbol. Finished and rejected states use a 120 dp symbol, and all others use 80 dp.
            NumberSymbol(
                when {
                    rejected -> NumberSymbolKind.Rejected
                    completed -> if (setup) NumberSymbolKind.Envelope else NumberSymbolKind.Restored
                    sent -> NumberSymbolKind.Envelope
                    else -> NumberSymbolKind.Key
                },
                Modifier.align(Alignment.CenterHorizontally).size(if (completed || rejected) 120.dp else 80.dp)
            )
            // The completed view is checked before the operation views, so after completion the
            // pending operation's details are no longer shown.
            if (completed) {
                Text(
                    if (setup) {
                        uiText(R.string.copy_1d850268abd7, "Код сохранён")
                    } else {
                        uiText(R.string.copy_8e19f4a16ff0, "Ты снова в shumIM")
                    },
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                if (!setup) {
                    // The restored number appears only after it has been set, and only in restore
                    // mode.
                    restoredNumber.takeIf { it.isNotEmpty() }?.let { shum ->
                        NumberDigits(shum)
                    }
                }
                Text(
                    if (setup) {
                        uiText(
                            R.string.copy_97d785fccedb,
                            "Восстановление включено"
                        )
                    } else {
                        uiText(
                            R.string.copy_eb8a7d156768,
                            "Номер и «Свои» вернулись."
                        )
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                Text(
                    if (setup) {
                        uiText(
                            R.string.copy_cd2683cbe6a8,
                            "Храни код отдельно от телефона. Он понадобится после переустановки."
                        )
                    } else {
                        uiText(
                            R.string.copy_b61b58bfde2d,
                            "Сохранённая на этом телефоне переписка вернётся. После переустановки старые сообщения не восстановятся. Для новых сообщений может понадобиться восстановить защиту с собеседниками."
                        )
                    }
                )
                // Done finishes directly without discarding anything.
                NumberButton(
                    uiText(R.string.copy_ef05d57959cf, "Готово"),
                    onFinished,
                    Modifier.testTag("recovery-done")
                )
            } else if (current != null) {
                // The headline priority is rejected, then acknowledged, then busy ("confirming"),
                // then "not yet confirmed".
                val acknowledged = current.phase == RecoveryPhase.ACKNOWLEDGED
                Text(
                    when {
                        rejected -> uiText(R.string.copy_ac25e69f9758, "Не подошло")
                        acknowledged -> uiText(R.string.copy_e7cebee89fc4, "Код действует")
                        busy -> uiText(R.string.copy_b047102e7adc, "Подтверждаем код…")
                        else -> uiText(R.string.copy_bc23101d5109, "Код пока не подтверждён")
                    },
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(uiText(R.string.copy_d9f85b257c79, "Твой шум-номер"), style = MaterialTheme.typography.titleMedium)
                NumberDigits(current.number)
                // The rejection text differs for a RESTORE and for any other kind of operation.
                if (rejected) {
                    Text(
                        if (current.kind == RecoveryKind.RESTORE) {
                            uiText(
                                R.string.copy_1508d2355cfc,
                                "Номер или прежний код не подошли. Проверь их и начни заново."
                            )
                        } else {
                            uiText(
                                R.string.copy_46a49ba0f5e3,
                                "Доступ или код уже изменился. Обнови состояние и попробуй снова."
                            )
                        }
                    )
                    // Starting again discards the operation, clears the checkbox and the copy
                    // flag, and bumps attempt. The load then runs again from the entry form.
                    NumberButton(
                        uiText(R.string.copy_9a885083e026, "Начать заново"),
                        {
                            action {
                                controller.discard()
                                saved = false
                                copiedSecret = false
                                attempt++
                            }
                        },
                        Modifier,
                        !busy
                    )
                } else if (acknowledged) {
                    Text(
                        uiText(
                            R.string.copy_cd352d4cdb71,
                            "Сохрани номер и этот код отдельно от телефона. Отдельно включать восстановление уже не нужно."
                        )
                    )
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = numberPaper,
                        border = BorderStroke(1.5.dp, numberInk)
                    ) {
                        // The new code is shown in plain text, unmasked, so the user can write it
                        // down.
                        Text(
                            current.newCode.value, Modifier.fillMaxWidth().padding(14.dp)
                                .testTag("recovery-new-code"),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // The number and code are copied on two lines. EXTRA_IS_SENSITIVE marks the
                    // clip as sensitive, which the system uses to hide clipboard previews.
                    NumberButton(
                        if (copiedSecret) uiText(R.string.copy_d2d08c715ee6, "Скопировано") else uiText(R.string.copy_6b44ec58ea62, "Скопировать номер и код"),
                        {
                            try {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText(
                                    uiText(
                                        R.string.copy_88afc4c8ae87,
                                        "Код восстановления shumIM"
                                    ),
                                    "${current.number}\n${current.newCode.value}"
                                )
                                clip.description.extras = PersistableBundle().apply {
                                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                                }
                                clipboard.setPrimaryClip(clip)
                                copiedSecret = true
                            } catch (_: Exception) {
                                errorText = uiText(
                                    R.string.copy_35c45482e245,
                                    "Не удалось скопировать код. Попробуй ещё раз."
                                )
                            }
                        },
                        Modifier,
                        !busy,
                        true,
                        false,
                        true
                    )
                    NumberInfo(uiText(R.string.copy_3bea523acdba, "Код даёт доступ к аккаунту. Никому его не отправляй."))
                    // The "previous code no longer works" line is shown for restores, and for
                    // setups that replace an existing code (revision above 0).
                    if (current.kind == RecoveryKind.RESTORE || current.revision > 0) {
                        Text(
                            uiText(
                                R.string.copy_1687182436fd,
                                "Прежний код больше не действует."
                            )
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The Done button below receives saved, so its state follows this
                        // checkbox.
                        Checkbox(
                            checked = saved,
                            onCheckedChange = { saved = it },
                            enabled = !busy,
                            modifier = Modifier.testTag("recovery-code-saved")
                        )
                        Text(
                            uiText(
                                R.string.copy_c2f3b9dec97e,
                                "Я сохранил код отдельно от телефона"
                            ),
                            Modifier.weight(1f)
                        )
                    }
                    // Done takes the saved-code completion path through action, so the usual
                    // pending-operation refresh follows it.
                    NumberButton(
                        uiText(R.string.copy_ef05d57959cf, "Готово"),
                        {
                            // The saved code's operation is cleared, so the account can log out;
                            // the number is taken from `current` before the action's finally
                            // block reads the pending operation again.
                            action { codeSavedComplete(controller, current, restoredNumberState, completedState) }
                        },
                        Modifier.testTag("recovery-submit"),
                        saved,
                        false,
                        busy
                    )
                } else {
                    // The remaining case is an operation that is neither rejected nor
                    // acknowledged, such as SENT. It can only be retried.
                    NumberInfo(
                        uiText(
                            R.string.copy_8b35246c88e8,
                            "Пока сервер не подтвердит операцию, новый код нельзя использовать для входа. Повторим ту же попытку — новый код заново не создаём."
                        ),
                        true
                    )
                    NumberButton(
                        if (busy) uiText(R.string.copy_9fccb2bf448a, "Подтверждаем…") else uiText(R.string.copy_5189135a6110, "Повторить"),
                        {
                            action {
                                // Submits the already prepared operation again rather than
                                // preparing a new code.
                                controller.submit()
                            }
                        },
                        Modifier.testTag("recovery-submit"),
                        true,
                        false,
                        busy
                    )
                }
            } else if (setup) {
                Text(
                    uiText(R.string.copy_82fb9deb0689, "Запасной вход"),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
                // With revision 0 it says no code exists yet; any other value means recovery is
                // on.
                Text(
                    if (revision == 0L) {
                        uiText(R.string.copy_ac6f97f33f79, "Код ещё не создан")
                    } else {
                        uiText(R.string.copy_97d785fccedb, "Восстановление включено")
                    },
                    style = MaterialTheme.typography.titleLarge
                )
                ownNumber?.let {
                    Text(uiText(R.string.copy_d9f85b257c79, "Твой шум-номер"), style = MaterialTheme.typography.titleMedium)
                    NumberDigits(it.number)
                }
                Text(
                    uiText(
                        R.string.copy_4d98dbafdc4f,
                        "Код поможет вернуть номер и «Своих» после переустановки."
                    )
                )
                NumberInfo(
                    uiText(
                        R.string.copy_918b5d9dbade,
                        "Старые сообщения и утраченные ключи он не восстановит."
                    )
                )
                if (revision > 0) {
                    Text(
                        uiText(
                            R.string.copy_b09e7d0fd47b,
                            "Сохранённый ранее код действует до использования или замены."
                        )
                    )
                }
                NumberButton(
                    if (busy) {
                        uiText(R.string.copy_1530bb1c9272, "Готовим…")
                    } else if (revision == 0L) {
                        uiText(R.string.copy_cb2699190f23, "Создать секретный код")
                    } else {
                        uiText(R.string.copy_a16551f3251a, "Заменить код")
                    },
                    {
                        action {
                            // prepareSetup uses the loaded revision. checkNotNull would throw
                            // IllegalStateException if ownNumber were null, but the button is only
                            // passed as usable when ownNumber is set. The returned operation is
                            // replaced by controller.pending() in the action's finally block.
                            operation = controller.prepareSetup(checkNotNull(ownNumber).number, revision)
                            saved = false
                            copiedSecret = false
                        }
                    },
                    Modifier.testTag("recovery-create-code"),
                    available && ownNumber != null,
                    false,
                    busy
                )
                Text(
                    uiText(
                        R.string.copy_97ecc1f1271e,
                        "Сохранишь его отдельно от телефона."
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                Text(
                    uiText(R.string.copy_c52b07ea73fc, "Введи свой шум-номер и сохранённый секретный код."),
                    style = MaterialTheme.typography.titleLarge
                )
                // Edits longer than 32 characters are ignored and the previous value is kept.
                // NumberInputTransformation changes only how the digits are displayed.
                OutlinedTextField(
                    value = number,
                    onValueChange = { if (it.length <= 32) number = it },
                    label = { Text(uiText(R.string.copy_d9f85b257c79, "Твой шум-номер")) },
                    placeholder = { Text("000 000 000") },
                    enabled = !busy,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    visualTransformation = NumberInputTransformation,
                    modifier = Modifier.fillMaxWidth()
                        .testTag("recovery-number"),
                    shape = RoundedCornerShape(14.dp)
                )
                // The code field accepts up to 80 characters, is masked, and has autocorrect off
                // so the secret is not altered by the keyboard.
                OutlinedTextField(
                    value = oldEntryCode,
                    onValueChange = { if (it.length <= 80) oldEntryCode = it },
                    label = { Text(uiText(R.string.copy_8bf5d4b182be, "Секретный код восстановления")) },
                    enabled = !busy,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        autoCorrectEnabled = false
                    ),
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                        .testTag("recovery-old-code"),
                    shape = RoundedCornerShape(14.dp)
                )
                NumberInfo(
                    uiText(
                        R.string.copy_bfa52a87e88a,
                        "Вернутся номер, «Свои» и переписка, сохранённая на этом телефоне. После переустановки старые сообщения не восстановятся."
                    )
                )
                Text(
                    uiText(
                        R.string.copy_8c626fccb474,
                        "Старые сообщения останутся у собеседников; утраченные ключи код не возвращает."
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    uiText(
                        R.string.copy_513003748627,
                        "Новое приглашение не понадобится."
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The keyboard is hidden before the action starts.
                NumberButton(
                    if (busy) uiText(R.string.copy_62ed32eb225c, "Проверяем…") else uiText(R.string.copy_a42aee58d60a, "Продолжить"),
                    {
                        keyboard?.hide()
                        action {
                            // Both inputs are parsed again at tap time. If either fails, nothing
                            // is prepared and operation is not assigned.
                            val parsedCode = ShumRecoveryCode.parse(oldEntryCode)
                            val parsedNumber = normalizeShumNumber(number)
                            if (parsedNumber != null && parsedCode != null) {
                                operation = controller.prepareRestore(parsedNumber, parsedCode.value)
                            }
                            saved = false
                            copiedSecret = false
                        }
                    },
                    Modifier.testTag("recovery-prepare"),
                    available && normalizeShumNumber(number) != null &&
                        ShumRecoveryCode.parse(oldEntryCode) != null,
                    false,
                    busy
                )
            }
            // The error's Retry button reloads only when nothing is pending. With an operation
            // present, the card's own buttons handle retrying.
            errorText?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("recovery-error"))
                if (operation == null) {
                    ShumSettingsButton(
                        {
                            attempt++
                        },
                        enabled = !busy,
                        secondary = true
                    ) { Text(uiText(R.string.copy_5189135a6110, "Повторить")) }
                }
            }
        }
        // The bottom button is hidden after completion. Its "continue later" label matches the
        // SENT/ACKNOWLEDGED case where leave keeps the operation.
        if (!completed) {
            ShumSettingsButton(
                ::leave,
                enabled = !busy,
                secondary = true
            ) {
                Text(
                    if (operation?.phase in listOf(RecoveryPhase.SENT, RecoveryPhase.ACKNOWLEDGED)) {
                        uiText(R.string.copy_25cf8f2e2b55, "Продолжить позже")
                    } else {
                        uiText(R.string.copy_1a9fb1f3cf8e, "Назад")
                    }
                )
            }
        }
    }
}

/**
 * Branch order decides the message. A 429 wins over any error code, and the specific error codes
 * win over 401 and the generic transport message. For example, a 429 carrying invalid_recovery
 * still shows the too-many-attempts text.
 */
internal fun recoveryErrorText(error: Exception): String = when {
    error is TransportException && error.httpStatus == 429 -> uiText(
            R.string.copy_4fbf093ebd6f,
            "Слишком много попыток. Подожди 15 минут и попробуй снова."
        )
    error is TransportException && error.errorCode == "invalid_recovery" -> uiText(
            R.string.copy_42819ac2ccc5,
            "Номер или секретный код не подошли."
        )
    error is TransportException && error.errorCode == "recovery_changed" -> uiText(
            R.string.copy_d54df2cc6864,
            "Код уже изменился. Обнови состояние."
        )
    error is TransportException && error.httpStatus == 401 -> uiText(
            R.string.copy_e6b9309b5d6d,
            "Этот вход больше не действует."
        )
    // An IllegalStateException's own message is shown only if it contains at least one character
    // in the 'А'..'я' range. Otherwise the generic save-failed text is used, as for checkNotNull's
    // default message.
    error is IllegalStateException -> error.message?.takeIf { text -> text.any { it in 'А'..'я' } }
        ?: uiText(
            R.string.copy_65b29409f432,
            "Не удалось завершить сохранение. Данные сохранены, попробуй продолжить."
        )
    // Any other TransportException, with no matching status or code, gets the no-response message.
    // Non-transport exceptions fall through to the general failure text.
    error is TransportException -> uiText(
            R.string.copy_dbb41705b1a2,
            "Не удалось получить ответ от сервера. Попробуй ещё раз."
        )
    else -> uiText(
            R.string.copy_7b1c4b5df1c7,
            "Не удалось завершить действие. Попробуй ещё раз."
        )
}
