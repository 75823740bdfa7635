/*
 * Draws a small lock button that reflects a conversation's encryption state and, when tapped,
 * opens a dialog that explains that state and offers at most one action besides Close.
 * protectionPresentation turns the state and the loading flag into one of three presentations.
 * That presentation picks the badge tint and whether the lock's shackle is drawn closed. Inside
 * the dialog, both the explanation and the action button are chosen from DirectEncryptionStatus
 * flags in a fixed priority order. Each action callback receives the code or restart token it
 * needs, then closes the dialog; busy disables those buttons and takes over the spoken state
 * description.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DirectEncryptionStatus
import com.welrilio.messenger.ui.theme.uzelMessageFontFamily

/**
 * loading hides the state-specific explanation, blocks the retry wording and is also passed to
 * protectionPresentation, so it can change the badge's look.
 */
@Composable
fun EncryptionBadge(
    state: DirectEncryptionStatus,
    busy: Boolean,
    onVerify: (String) -> Unit,
    onRestart: (String) -> Unit = {},
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
    loading: Boolean = false
) {
    // Dialog visibility is local to this badge: it survives recomposition but resets to closed if
    // the badge leaves composition.
    var showDialog by remember { mutableStateOf(false) }
    val presentation = protectionPresentation(state, loading)
    // Retry is offered only when neither a restart nor a code comparison is pending.
    val canRetryProtection = !loading && state.restartToken == null && (!state.canVerify || state.code == null) && state.canRetry
    val tint = when (presentation) {
        ProtectionPresentation.AUTOMATIC -> ProtectionBadgeColors.Automatic
        ProtectionPresentation.PROTECTED -> ProtectionBadgeColors.Protected
        ProtectionPresentation.ATTENTION -> ProtectionBadgeColors.Attention
    }
    val ink = ProtectionBadgeColors.Ink
    // Clearing the minimum interactive size keeps the IconButton at the requested 28 dp instead of
    // being padded up to the Material minimum touch target.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
        IconButton(
            onClick = { showDialog = true },
            modifier = modifier.size(28.dp).testTag("direct-encryption").semantics {
                contentDescription = uiText(R.string.copy_72e7558efe69, "Защита переписки")
                // The first matching branch wins, so while busy the description says setup is in
                // progress even if state.ready is true.
                stateDescription = when {
                    busy -> uiText(R.string.copy_487892e59160, "Настраиваем защиту")
                    state.ready -> uiText(R.string.copy_44d0741fcc40, "Сквозное шифрование включено")
                    else -> state.label
                }
            }
        ) {
            // Lock pictogram; every coordinate is scaled by the canvas width.
            Canvas(Modifier.size(26.dp)) {
                // Shackle stroke is 6% of the width; for example, a 100 px canvas gives a 6 px
                // stroke.
                val stroke = size.width * .06f
                // The ink disc uses the default radius (half the canvas), the tint disc covers 45%
                // of the width, and an ink ring is drawn on that edge, leaving a dark rim.
                drawCircle(ink)
                drawCircle(tint, radius = size.width * .45f)
                drawCircle(ink, radius = size.width * .45f, style = Stroke(width = size.width * .04f))
                drawPath(
                    Path().apply {
                        moveTo(size.width * .34f, size.width * .47f)
                        lineTo(size.width * .34f, size.width * .34f)
                        cubicTo(size.width * .34f, size.width * .15f, size.width * .66f, size.width * .15f, size.width * .66f, size.width * .34f)
                        // For ATTENTION the right leg of the shackle is omitted past the arch end
                        // at .34, so the lock reads as open.
                        if (presentation != ProtectionPresentation.ATTENTION) lineTo(size.width * .66f, size.width * .47f)
                    },
                    ink, style = Stroke(stroke, cap = StrokeCap.Round)
                )
                // The lock body spans x .29 to .71 and y .43 to .77, overlapping the shackle ends
                // at y .47 so the legs join the body.
                drawRoundRect(
                    ink,
                    topLeft = Offset(size.width * .29f, size.width * .43f),
                    size = Size(size.width * .42f, size.width * .34f),
                    cornerRadius = CornerRadius(size.width * .035f)
                )
                // Keyhole: a tinted dot at (.5, .56) and a tinted line down to .66, drawn over the
                // ink body so they show through it.
                drawCircle(
                    tint, radius = size.width * .045f,
                    center = Offset(size.width * .5f, size.width * .56f)
                )
                drawLine(
                    tint, Offset(size.width * .5f, size.width * .56f),
                    Offset(size.width * .5f, size.width * .66f),
                    strokeWidth = size.width * .04f
                )
            }
        }
    }
    if (showDialog) {
        ShumPanelDialog(
            title = uiText(R.string.copy_5fa01e54f216, "Сквозное шифрование"),
            onDismiss = { showDialog = false },
            icon = ShumIcons.Lock,
            testTag = "encryption-dialog"
        ) {
            Text(state.label)
            if (!loading) {
                Text(
                    when {
                        state.groupUpdating -> uiText(R.string.copy_703494d0a326, "Ключи обновляются автоматически. Участникам достаточно подключиться в обновлённом shumIM; нажимать на замок не нужно.")
                        state.groupKeysChanged -> uiText(R.string.copy_b0ef4e2dce3b, "Изменились ключи или состав группы. Уточни у участников по другому доверенному каналу, что изменение ожидаемое. Подтверждай только после проверки. Прежние ключи и история сохранятся.")
                        state.ready -> uiText(R.string.copy_f0e79bb17eeb, "Новые сообщения защищены: их могут прочитать только участники переписки.")
                        state.canRecover && canRetryProtection -> uiText(R.string.copy_520a7b81a0a6, "Защита зависла на незавершённой настройке. Нажми «Восстановить защиту» — история и черновики останутся на месте.")
                        canRetryProtection -> uiText(R.string.copy_3f1af5ec807d, "Новые сообщения ждут настройки защиты. Если настройка не завершилась, попробуй повторить её кнопкой ниже.")
                        else -> uiText(R.string.protection_wait_automatic, "Защита настраивается автоматически при подключении к сети. Вам с собеседником не нужно открывать shumIM одновременно. Сообщения сохранятся в очереди и отправятся после настройки.")
                    }
                )
            }
            Text(uiText(R.string.copy_8cb202cc8866, "Прежняя переписка сохраняется. Замок показывает защиту новых сообщений; отметки на старых сообщениях остаются в силе."))
            // When group keys changed, this hint is skipped because the restart button below
            // instead confirms that the change was checked.
            if (state.restartToken != null && !state.groupKeysChanged) {
                Text(
                    uiText(R.string.copy_0e0973f1ebdb, "На обоих телефонах начните повторную настройку, затем сравните новый код по доверенному каналу. Прежняя история и черновик сохранятся. Сообщения из прежней очереди можно повторить вручную после сверки.")
                )
            }
            // Copied into a local so the null check smart-casts it to String for the Text and for
            // the verify lambda.
            val code = state.code
            if (code != null) {
                Text(uiText(R.string.protection_optional_comparison, "Сверка кода — дополнительная проверка собеседника. Для обычной отправки нажимать «Код совпадает» не требуется. Сравнить код можно лично или по другому доверенному каналу."))
                Text(code, modifier = Modifier.testTag("encryption-code"), fontFamily = uzelMessageFontFamily)
            } else if (state.canStart) {
                Text(uiText(R.string.protection_automatic_setup, "После принятия запроса защита настраивается в фоне. Когда собеседник подключится, сообщения отправятся автоматически. Сверить код можно дополнительно — это не обязательный шаг настройки."))
            }
            val restartToken = state.restartToken
            // Only one action button is shown, in priority order: restart token, then verify, then
            // retry, then acknowledge. For example, a state with both a restart token and a code
            // shows the code but offers only restart.
            if (restartToken != null) {
                ShumButton(
                    if (state.groupKeysChanged) uiText(R.string.copy_8e37a27123ec, "Изменение проверено — продолжить")
                    else uiText(R.string.copy_9d67e848e5d3, "Настроить и сверить заново"),
                    { onRestart(restartToken); showDialog = false },
                    ShumIcons.Shield,
                    enabled = !busy,
                    testTag = "restart-encryption"
                )
            } else if (state.canVerify && code != null) {
                ShumButton(
                    uiText(R.string.copy_ac0473d70aba, "Код совпадает"),
                    { onVerify(code); showDialog = false },
                    ShumIcons.Shield,
                    enabled = !busy,
                    testTag = "verify-encryption"
                )
            } else if (state.canRetry) {
                // The label switches to recovery wording when canRecover is set; the callback is
                // the same onRetry either way.
                ShumButton(
                    if (state.canRecover) uiText(R.string.copy_2122ef4163a4, "Восстановить защиту") else uiText(R.string.copy_1349fa3ae080, "Повторить настройку"),
                    { onRetry(); showDialog = false },
                    ShumIcons.Lock,
                    enabled = !busy,
                    testTag = "retry-encryption"
                )
            } else if (state.canStart) {
                // The acknowledgement button calls no callback and only closes the dialog, since
                // setup continues on its own.
                ShumButton(uiText(R.string.copy_e2ce86b38fd5, "Понятно"), { showDialog = false }, testTag = "encryption-auto-started")
            }
            // Close is shown in every state and is never disabled by busy.
            ShumButton(uiText(R.string.copy_a7a4033657e8, "Закрыть"), { showDialog = false }, secondary = true)
        }
    }
}
