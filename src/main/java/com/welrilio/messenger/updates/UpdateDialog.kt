/*
 * Renders the app-update dialog from an UpdateViewModel's state flow. UpdateDialog collects that
 * state with lifecycle awareness, renders nothing while the state is not visible, and passes
 * callbacks bound to the view model down to UpdateScreen. UpdateScreen keeps no state of its own:
 * every label, progress bar and button comes from one UpdateState snapshot plus the enabled flag,
 * and user actions leave only through its callbacks. Installing is handed to the caller through
 * onInstall, while dismiss, check and download go to the view model.
 */
package com.welrilio.messenger.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.ui.ProfileIcons
import com.welrilio.messenger.ui.NumberButton
import com.welrilio.messenger.ui.NumberDialog
import com.welrilio.messenger.ui.NumberPage
import com.welrilio.messenger.ui.ShumSettingsButton
import com.welrilio.messenger.ui.SettingsCard
import com.welrilio.messenger.ui.SignalTapeProgress
import com.welrilio.messenger.ui.numberInk
import com.welrilio.messenger.ui.SettingsGreen
import com.welrilio.messenger.ui.SettingsMuted

/**
 * Connects the view model to UpdateScreen; the composable can be placed in the tree
 * unconditionally, because visibility is decided from state here.
 */
@Composable
fun UpdateDialog(
    viewModel: UpdateViewModel,
    onInstall: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so the dialog reflects the latest
    // state when it becomes visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Returning early emits no dialog at all, so hiding it only requires the view model to clear
    // visible.
    if (!state.visible) return
    val enabled = viewModel.enabled
    // The lambdas are remembered per view model instance so UpdateScreen receives the same
    // function objects on each recomposition instead of new ones.
    val dismiss = remember(viewModel) { viewModel::dismiss }
    // A check started from this dialog always passes true to check, wrapped in a lambda because
    // the call takes an argument while onCheck takes none.
    val check = remember(viewModel) { { viewModel.check(true) } }
    val download = remember(viewModel) { viewModel::download }

    UpdateScreen(
        state = state,
        enabled = enabled,
        onDismiss = dismiss,
        onCheck = check,
        onDownload = download,
        onInstall = onInstall,
    )
}

@Composable
fun UpdateScreen(
    state: UpdateState,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
) {
    // Read once into a local so the null checks below smart-cast to a non-null value when
    // versionName and notes are read.
    val available = state.available
    NumberDialog(onDismiss) {
        NumberPage(
            title = uiText(R.string.copy_2bc39035a5fa, "Обновления shumIM"),
            onBack = onDismiss,
            actions = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                        // Any error is shown above the progress and buttons, whatever else the
                        // state holds.
                        state.error?.let { error ->
                            Text(
                                text = error,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.testTag("update-error"),
                            )
                        }
                        if (state.downloading || state.installing) {
                            // Guards the division: a missing or zero size becomes 1. With no
                            // available update, any downloaded byte count of 1 or more clamps to
                            // 100%.
                            val total = (available?.size ?: 1L).coerceAtLeast(1L)
                            // Worked example: size 2_000_000 and downloaded 500_000 give 0.25,
                            // shown as 25%. The clamp keeps a byte count above the size from
                            // exceeding 1.
                            val progress = (state.downloaded.toDouble() / total).toFloat().coerceIn(0f, 1f)
                            // While installing, null is passed instead of the fraction, so the bar
                            // no longer tracks bytes.
                            SignalTapeProgress(progress = if (state.installing) null else progress, modifier = Modifier.fillMaxWidth().height(12.dp).testTag("update-progress"))
                            Text(
                                text = when {
                                    state.installing -> uiText(R.string.copy_69678a17905e, "Проверяем файл и открываем установку…")
                                    // Before the first byte arrives, a connecting message replaces
                                    // a 0% figure.
                                    state.downloaded == 0L -> uiText(R.string.copy_1aa1b789c36e, "Соединяемся для загрузки…")
                                    else -> uiText(R.string.copy_462c0aa9bed9, "Загружаем: {0}%", (progress * 100).toInt())
                                },
                            )
                        }
                        // Buttons are chosen in priority order. A ready file offers install;
                        // otherwise an available update that is not downloading offers download;
                        // otherwise, with no update and updates enabled, a check is offered.
                        // During a download none of these appear.
                        if (state.ready) {
                            NumberButton(
                                text = if (state.installing) uiText(R.string.copy_06b7aac26fa7, "Открываем…") else uiText(R.string.copy_b7cd6fae08d9, "Установить"),
                                onClick = onInstall,
                                modifier = Modifier.testTag("update-install"),
                                enabled = !state.installing,
                            )
                        } else if (available != null && !state.downloading) {
                            // Every label here calls onDownload; only the text tells the user
                            // whether the view model will start over, resume after an error or
                            // begin fresh.
                            NumberButton(
                                text = when {
                                    // retryFresh is tested before error, so a state carrying both
                                    // shows the start-over label.
                                    state.retryFresh -> uiText(R.string.copy_5aada6308b4b, "Скачать заново")
                                    state.error != null -> uiText(R.string.copy_54c7000a153a, "Продолжить загрузку")
                                    else -> uiText(R.string.copy_603e460bf59c, "Обновить")
                                },
                                onClick = onDownload,
                                modifier = Modifier.testTag("update-download"),
                                enabled = !state.checking,
                            )
                        } else if (available == null && enabled) {
                            // Hidden when updates are disabled for this build, matching the notice
                            // in the card body.
                            NumberButton(
                                text = uiText(R.string.copy_e4424a6df6f6, "Проверить"),
                                onClick = onCheck,
                                modifier = Modifier.testTag("update-check"),
                                enabled = !state.checking,
                            )
                        }
                        // Always present, so the dialog can be closed in every state, including
                        // mid-download.
                        ShumSettingsButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .testTag("update-dismiss"),
                            compact = true,
                        ) {
                            // During a download the label invites the user to go back to chatting
                            // rather than to close, because the download does not depend on the
                            // dialog staying open.
                            Text(if (state.downloading) uiText(R.string.copy_9bdcc9b930f8, "Продолжить переписку") else uiText(R.string.copy_a7a4033657e8, "Закрыть"))
                        }
                    }
                },
        ) {
                // The card body describes the situation, while the actions area above holds the
                // controls.
                SettingsCard(modifier = Modifier.testTag("app-update-screen")) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Icon(ProfileIcons.Update, contentDescription = null, modifier = Modifier.size(44.dp), tint = SettingsGreen)
                            Column(Modifier.weight(1f)) {
                                // The headline depends only on whether an update is available, not
                                // on download or check progress.
                                Text(
                                    text = if (available == null) uiText(R.string.copy_2298b96a1dc8, "Всё новое — здесь") else uiText(R.string.copy_39c67969f6fe, "Есть кое-что новое"),
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                )
                                // The installed version shown is a fixed literal passed as the
                                // placeholder argument, not a value read from state.
                                Text(
                                    text = uiText(R.string.copy_9131100f515f, "Установлена {0}", "0.11.5.566-a6a8db6"),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = SettingsMuted,
                                )
                            }
                        }
                        // Branches are exclusive and ordered: disabled builds, then an active
                        // check, then an available update, then a finished check that found
                        // nothing.
                        if (!enabled) {
                            Text(uiText(R.string.copy_c1b51e1eb506, "Для этой сборки обновления пока не опубликованы."))
                        } else if (state.checking) {
                            Text(uiText(R.string.copy_7cd2f0ff4082, "Проверяем обновления…"))
                            // Called without a progress value, unlike the download bar, because a
                            // check has no byte count.
                            SignalTapeProgress(modifier = Modifier.fillMaxWidth().height(12.dp).testTag("update-checking"))
                        } else if (available != null) {
                            Text(uiText(R.string.copy_ad509c11f56f, "Версия {0}", available.versionName), fontWeight = FontWeight.Bold)
                            // Blank notes skip the divider and heading together, so no empty
                            // section appears.
                            if (available.notes.isNotBlank()) {
                                HorizontalDivider(color = numberInk.copy(alpha = 0.18f))
                                Text(uiText(R.string.copy_a9d8fa604458, "Что нового"), fontWeight = FontWeight.Bold)
                                Text(text = available.notes, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.testTag("update-release-notes"))
                            }
                            // The readiness notice appears only inside the available-update
                            // branch, next to the version it refers to.
                            if (state.ready) {
                                Text(uiText(R.string.copy_8196153a7b2f, "Всё готово. Android попросит подтвердить установку. Переписка и настройки сохранятся."))
                            }
                        } else if (state.checked && state.error == null) {
                            // Requires both a completed check and no error, so a failed check does
                            // not claim the app is up to date.
                            Text(uiText(R.string.copy_5bd53daf9466, "У тебя последняя одобренная версия."))
                        }
                    }
                }
            }
        }
}
