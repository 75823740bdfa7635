/*
 * Shows a sheet that rewrites the chat composer's draft in a chosen style through a remote
 * service, then lets the user apply the result, undo an earlier rewrite, or save and delete custom
 * styles. The draft is prepared from the target body, and the server's capabilities are fetched
 * once per target. Generating starts a coroutine that calls rewrite and restores its output into
 * the draft. The requestGeneration counter and activeJob are shared by every handler: a style
 * change, a custom-style save or delete, an identity replacement or disposal bumps the counter, so
 * a late response is dropped. Whenever stillActive fails, the editor dismisses itself.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.TextStyleDraft
import com.welrilio.messenger.data.TextStyleDraftTarget
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.TextStyleCapability
import com.welrilio.messenger.network.TextStyleFailure
import com.welrilio.messenger.network.TextStyleHttp
import com.welrilio.messenger.network.TextStyleHttpException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun TextStyleEditor(
    model: ChatViewModel,
    target: TextStyleDraftTarget,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val owner = target.owner
    // The store and its list are keyed by owner, so they are rebuilt and reread if the owner
    // changes.
    val customStyles = remember(owner) { CustomTextStyles(context, owner) }
    var customStyleList by remember(owner) { mutableStateOf(customStyles.read()) }
    var customDialogOpen by remember { mutableStateOf(false) }
    var customStyleEditor by remember { mutableStateOf<CustomTextStyle?>(null) }
    // Long-lived callbacks such as the replacement watcher and launched jobs read this, so they
    // always call the latest onDismiss.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // This state has no key, so a new target parameter does not reset it; only undo replaces it.
    var activeTarget by remember { mutableStateOf(target) }
    // This is null when prepare throws, and the null case shows a notice dialog instead of the
    // sheet.
    val draft = remember(target) { runCatching { TextStyleDraft.prepare(target.originalBody) }.getOrNull() }
    var selectedStyle by remember { mutableStateOf("friendly") }
    var availability by remember { mutableStateOf(TextStyleCapability(false)) }
    // It starts true only when a draft exists, because the capability check below returns early
    // without one.
    var availabilityChecking by remember { mutableStateOf(draft != null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var suggestion by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var suggestionReady by remember { mutableStateOf(false) }
    var activeJob by remember { mutableStateOf<Job?>(null) }
    // Bumped whenever a pending request must be ignored.
    var requestGeneration by remember { mutableLongStateOf(0) }
    val identity = remember { DeviceIdentity(context) }
    val composerText by model.draft.collectAsStateWithLifecycle()
    val selectedConversation by model.currentConversationId.collectAsStateWithLifecycle()
    val selectedEdit by model.editing.collectAsStateWithLifecycle()
    // A target stays usable only while no logout is in progress, the device identity still matches
    // its owner, and the model still treats it as the current draft.
    fun stillActive(current: TextStyleDraftTarget): Boolean =
        !AccountStorage.loggingOut(context) &&
            identity.id == current.owner &&
            model.isTextStyleDraftCurrent(current)
    // This reruns on every change to the composer text, conversation, edit state or active target.
    // Switching conversations therefore closes the editor once stillActive fails.
    LaunchedEffect(composerText, selectedConversation, selectedEdit, activeTarget) {
        if (!stillActive(activeTarget)) currentOnDismiss()
    }
    DisposableEffect(owner) {
        // The state changes are launched on the composition scope. Bumping the generation makes a
        // job that is already running discard its result.
        val registration = identity.watchReplacement(target.owner) {
            scope.launch {
                requestGeneration += 1
                activeJob?.cancel()
                activeJob = null
                currentOnDismiss()
            }
        }
        // This bumps the generation and cancels the job, so a response arriving after disposal
        // changes no state.
        onDispose {
            registration.close()
            requestGeneration += 1
            activeJob?.cancel()
        }
    }
    // The client is null when construction throws. Every later use then treats the editor as
    // unavailable.
    val http = remember(owner) {
        val credentials = DeviceCredentialStore(context)
        runCatching {
            TextStyleHttp(NetworkConfig.fromBuild().serverUrl, {
                // The credential provider checks logout and owner at each call, so it returns null
                // once either no longer holds.
                if (!AccountStorage.loggingOut(context) && identity.id == target.owner) credentials.load(target.owner) else null
            }, false)
        }.getOrNull()
    }

    LaunchedEffect(target) {
        if (draft == null) return@LaunchedEffect
        try {
            // If the previously selected style is missing from the server list, the first listed
            // style is chosen. If the list is empty, "friendly" is used.
            availability = http?.capabilities() ?: TextStyleCapability(false)
            if (selectedStyle !in availability.styles) {
                selectedStyle = availability.styles.firstOrNull() ?: "friendly"
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is not shown as an error.
            throw error
        } catch (error: Exception) {
            failure = textStyleError(error)
        } finally {
            // This runs on success, failure and cancellation, so the checking indicator always
            // clears.
            availabilityChecking = false
        }
    }

    if (draft == null) {
        ShumAlertDialog(
            onDismissRequest = currentOnDismiss,
            text = { ShumText(uiText(R.string.text_style_auto_frame, "Отправь ссылку или адрес отдельным сообщением — автоматический редактор его пока не изменит."), 13, AppAppearance.tokens.text, TextAlign.Center, FontWeight.Medium) },
            confirmButton = {
                ShumSettingsButton(onClick = currentOnDismiss) {
                    ShumText(uiText(R.string.close, "Закрыть"), 13, AppAppearance.tokens.text, TextAlign.Center, FontWeight.Medium)
                }
            },
            dismissButton = {}
        )
    } else {
        TextStyleSheet(
        originalBody = target.originalBody,
        previewBody = suggestion,
        selectedStyle = selectedStyle,
        availableStyles = availability.styles,
        checking = availabilityChecking,
        available = availability.available,
        busy = loading,
        // Applying closes the editor, so the sheet never shows an applied suggestion.
        applied = false,
        error = failure,
        onStyleSelected = { style ->
            if (style != selectedStyle) {
                // Changing style invalidates any pending request. An already finished suggestion
                // is kept, but a missing one is cleared.
                requestGeneration += 1
                activeJob?.cancel()
                activeJob = null
                loading = false
                selectedStyle = style
                failure = null
                if (!suggestionReady) suggestion = null
            }
        },
        onGenerate = {
            if (!stillActive(activeTarget)) {
                currentOnDismiss()
            } else if (http != null && !loading && availability.available) {
                // A style outside the server list is only allowed as an existing custom style.
                if (selectedStyle !in availability.styles) {
                    // A style outside the server list is accepted only if the server offers
                    // "custom" and a saved custom style has that id; otherwise the tap does
                    // nothing.
                    if ("custom" !in availability.styles) return@TextStyleSheet
                    if (customStyleList.none { it.id == selectedStyle }) return@TextStyleSheet
                }
                // The prepared requestText is checked against the server limit, not the original
                // body. Text that is too long sets an error and sends no request.
                if (draft.requestText.length > availability.maxInputChars) {
                    failure = uiText(
                        R.string.text_style_input_limit,
                        "Редактор работает с обычным текстом до 6000 знаков. Этот черновик оставлен без изменений."
                    )
                } else {
                    // The generation, target and style are captured before launching, so later
                    // changes cannot alter what this job checks or sends.
                    requestGeneration += 1
                    val generation = requestGeneration
                    val requestTarget = activeTarget
                    val style = selectedStyle
                    activeJob?.cancel()
                    loading = true
                    failure = null
                    activeJob = scope.launch {
                        try {
                            // A matching custom style is sent as "custom" together with its
                            // instruction. Any other style is sent by name with a null
                            // instruction. The reply is passed through draft.restore before it is
                            // stored.
                            val styled = customStyleList.firstOrNull { it.id == style }.let { custom -> draft.restore(http.rewrite(draft.requestText, if (custom == null) style else "custom", customInstruction = custom?.instruction)) }
                            // A newer generation means the user moved on, so the result is
                            // silently discarded.
                            if (requestGeneration != generation) return@launch
                            if (!stillActive(requestTarget)) {
                                currentOnDismiss()
                                return@launch
                            }
                            suggestion = styled
                            suggestionReady = true
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Only the newest request may report an error.
                            if (requestGeneration == generation) {
                                failure = textStyleError(error)
                            }
                        } finally {
                            // A newer request owns the loading flag, so a stale job must not clear
                            // it.
                            if (requestGeneration == generation) {
                                loading = false
                            }
                        }
                    }
                }
            }
        },
        onApply = {
            if (!stillActive(activeTarget)) {
                currentOnDismiss()
            } else if (!loading) {
                val candidate = suggestion
                if (candidate != null) {
                    // The suggestion is handed to the model and the editor closes. This is why
                    // applied is always false.
                    model.applyTextStyleDraft(activeTarget, candidate)
                    currentOnDismiss()
                }
            }
        },
        onUndo = {
            if (!stillActive(activeTarget)) {
                currentOnDismiss()
            } else if (!loading) {
                // Undo yields the previous target, or null if there is none; null closes the
                // editor. Otherwise the editor keeps working on the restored body, and canUndo is
                // recomputed against the original target.
                val original = model.undoTextStyleDraft(activeTarget, target)
                if (original == null) {
                    currentOnDismiss()
                } else {
                    activeTarget = original
                    suggestionReady = false
                    suggestion = null
                    failure = null
                }
            }
        },
        onDismiss = currentOnDismiss,
        canUndo = activeTarget.originalBody != target.originalBody,
        customStyles = customStyleList,
        onCreateStyle = {
            customStyleEditor = null
            customDialogOpen = true
        },
        onEditStyle = { custom ->
            customStyleEditor = custom
            customDialogOpen = true
        }
        )
    }
    if (customDialogOpen) {
        val editing = customStyleEditor
        CustomTextStyleDialog(
            style = editing,
            onSave = { item ->
                try {
                    // An entry with the same id is removed and the saved item is appended, so
                    // editing a style moves it to the end.
                    val list = customStyleList.filterNot { it.id == item.id } + item
                    // The list is written before any state changes. If the write throws, the
                    // in-memory list and selection stay as they were and only an error is shown.
                    customStyles.write(list)
                    requestGeneration += 1
                    activeJob?.cancel()
                    loading = false
                    suggestion = null
                    customStyleList = list
                    selectedStyle = item.id
                    customDialogOpen = false
                    failure = null
                } catch (_: Exception) {
                    customDialogOpen = false
                    failure = uiText(R.string.text_style_custom_save_error, "Не удалось сохранить стиль. Можно хранить до 20 стилей.")
                }
            },
            onDelete = editing?.let { style ->
                {
                    try {
                        val list = customStyleList.filterNot { it.id == style.id }
                        customStyles.write(list)
                        requestGeneration += 1
                        activeJob?.cancel()
                        loading = false
                        suggestion = null
                        customStyleList = list
                        if (selectedStyle == style.id) {
                            // If the deleted style was selected, selection falls back to the first
                            // server style other than "custom", or to "friendly".
                            selectedStyle = availability.styles.firstOrNull { it != "custom" } ?: "friendly"
                        }
                        customDialogOpen = false
                        failure = null
                    } catch (_: Exception) {
                        customDialogOpen = false
                        failure = uiText(R.string.text_style_custom_save_error, "Не удалось сохранить стиль. Можно хранить до 20 стилей.")
                    }
                }
            },
            onDismiss = { customDialogOpen = false }
        )
    }
}

/**
 * Maps a failure to a message through TextStyleHttpException.reason. TIMEOUT and NETWORK share one
 * message. Any other reason, or any exception that is not a TextStyleHttpException, gets the
 * invalid-response message.
 */
internal fun textStyleError(error: Exception): String =
    when ((error as? TextStyleHttpException)?.reason) {
        TextStyleFailure.QUOTA -> uiText(R.string.text_style_quota, "Слишком много запросов подряд. Подожди немного и попробуй снова.")
        TextStyleFailure.UNAVAILABLE -> uiText(R.string.text_style_unavailable, "Редактор пока недоступен. Черновик сохранён — его можно отправить как обычно.")
        TextStyleFailure.UNAUTHORIZED -> uiText(R.string.text_style_access, "Не удалось подтвердить доступ к редактору. Черновик сохранён.")
        TextStyleFailure.TIMEOUT,
        TextStyleFailure.NETWORK -> uiText(R.string.text_style_network, "Ответ не пришёл. Черновик сохранён — можно попробовать ещё раз.")
        else -> uiText(R.string.text_style_invalid, "Получился некорректный ответ. Черновик не изменён. Попробуй ещё раз.")
    }
