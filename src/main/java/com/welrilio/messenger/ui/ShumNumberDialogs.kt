package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.ShumNumberBlock
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable private fun ColumnScope.numberPageContent(onDismiss: () -> Unit, pending: Boolean, blocks: List<ShumNumberBlock>, ownState: MutableState<OwnShumNumber?>, clipboard: ClipboardManager, onNumberPress: () -> Unit, connectionVisible: MutableState<Boolean>, versionPressVisible: MutableState<Boolean>, scope: CoroutineScope, viewModel: ChatViewModel, ownPhone: String, ownError: MutableState<String>, versionTaps: MutableIntState, blocksState: MutableState<List<ShumNumberBlock>>) {
    // The test tag lets UI tests find the profile card; every other argument goes straight through
    // to numberPageBody.
    NumberCard(kind = NumberPaperKind.Tag, modifier = Modifier.testTag("shum-number-profile")) { numberPageBody(pending, blocks, ownState, clipboard, onNumberPress, connectionVisible, versionPressVisible, scope, viewModel, ownPhone, ownError, versionTaps, blocksState) }
    // Always enabled, even while pending is true, so the page can still be closed while an action
    // is unfinished.
    ShumSettingsButton(onClick = onDismiss, enabled = true) { Text("Закрыть") }
}

/**
 * Reading state.value during composition subscribes the caller, so it recomposes when the own
 * number changes.
 */
private fun readOwn(state: MutableState<OwnShumNumber?>): OwnShumNumber? = state.value

private fun readBlocks(state: MutableState<List<ShumNumberBlock>>): List<ShumNumberBlock> = state.value

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing here recomposes every composable that read this state through readVisible.
 */
private fun writeVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * intValue reads the count without boxing it into an Int object.
 */
private fun readTaps(state: MutableIntState): Int = state.intValue

private fun readError(state: MutableState<String>): String = state.value

private fun readVersionVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeVersionVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Sends the command in the background; a failed send shows a retry message instead.
private fun queue(scope: CoroutineScope, viewModel: ChatViewModel, owner: String, errMsg: MutableState<String>, command: JSONObject) { scope.launch { try { viewModel.enqueueShumNumberCommand(owner, command) } catch (thr: CancellationException) { throw thr } catch (thr: Exception) { writeError(errMsg, uiText(R.string.copy_6a45d125cf21, "Не удалось сохранить действие. Попробуй ещё раз.")) } } }
