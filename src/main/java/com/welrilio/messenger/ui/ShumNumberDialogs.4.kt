/*
 * Shows a dialog where the user types a shum number, looks up the matching profile through the
 * view model, and shows either the profile or an error. The query text is cleaned on every change
 * and again on each recomposition, so the lookup only starts once it normalizes to a valid number.
 * Each lookup runs in a coroutine tied to the dialog and is tagged with a revision number, so only
 * the newest lookup writes back to the state. The confirm and dismiss buttons read the same flags.
 */
package com.welrilio.messenger.ui

import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SHUM_NUMBER_LENGTH
import com.welrilio.messenger.data.ShumNumberProfile
import com.welrilio.messenger.data.normalizeShumNumber
import com.welrilio.messenger.data.shumNumberErrorText
import com.welrilio.messenger.network.TransportException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ShumNumberSearchDialog(
    viewModel: ChatViewModel,
    onDismiss: () -> Unit,
    onContactAdded: () -> Unit
) {
    val currentView = LocalView.current
    // The window is only reachable when this view is hosted by a dialog window, so every use below
    // is null-safe.
    val window = (currentView.parent as? DialogWindowProvider)?.window
    // This runs after every successful composition. It removes the dim behind the dialog and
    // clears the flag that would keep the soft keyboard from working with the dialog's text field.
    SideEffect {
        window?.setDimAmount(0f)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }
    val scope = rememberCoroutineScope()
    var query by rememberSaveable { mutableStateOf("") }
    var result by remember { mutableStateOf<ShumNumberProfile?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var hasResult by rememberSaveable { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var missing by remember { mutableStateOf(false) }
    var errorShown by rememberSaveable { mutableStateOf(false) }
    var searchJob by remember { mutableStateOf<Job?>(null) }
    var searchRevision by remember { mutableIntStateOf(0) }

    fun search(onResult: () -> Unit) {
        val value = normalizeShumNumber(query)
        // A query that does not normalize, or a lookup already running, makes the call do nothing.
        // This matches the enabled rule on the search button.
        if (value != null && !searching && !busy) {
            // Only the most recent search may update the dialog state.
            searchRevision += 1
            val revision = searchRevision
            searching = true
            result = null
            error = null
            hasResult = false
            missing = false
            errorShown = false
            // Main.immediate lets the state changes above and the start of the lookup run without
            // waiting for a dispatch when the caller is already on the main thread.
            searchJob = scope.launch(Dispatchers.Main.immediate) {
                try {
                    val profile = viewModel.findShumNumber(value)
                    if (searchRevision == revision) {
                        result = profile
                        onResult()
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that closing the dialog is not shown as a lookup
                    // error.
                    throw e
                } catch (e: Exception) {
                    if (searchRevision == revision) {
                        error = shumNumberErrorText(e)
                        // A not-found code is marked separately so the message is drawn in muted
                        // text rather than the error color.
                        missing = (e as? TransportException)?.errorCode == "shum_number_not_found"
                        onResult()
                    }
                } finally {
                    if (searchRevision == revision) {
                        searching = false
                    }
                }
            }
        }
    }

    DisposableEffect(Unit) {
        // Leaving composition cancels any lookup still running, so it cannot update a dialog that
        // has closed.
        onDispose { searchJob?.cancel() }
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Color.Transparent,
        shape = RoundedCornerShape(24.dp),
        title = {
            Text(
                stringResource(R.string.chat_send_number_action),
                color = FriendsCoral,
                fontWeight = FontWeight.Black
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(top = 6.dp).frostedDialogBody()
            ) {
                Text(stringResource(R.string.chat_search_number_dialog_body))
                // Runs on every recomposition. If the text normalizes it is kept in that form;
                // otherwise only digits remain, cut to SHUM_NUMBER_LENGTH.
                query = normalizeShumNumber(query) ?: query.filter { it.isDigit() }.take(SHUM_NUMBER_LENGTH)
                AuthFrostedInput(
                    value = query,
                    onValueChange = {
                        query = it.filter { ch -> ch.isDigit() }.take(SHUM_NUMBER_LENGTH)
                        if (query.length < SHUM_NUMBER_LENGTH) {
                            result = null
                            error = null
                            hasResult = false
                            missing = false
                            errorShown = false
                        }
                    },
                    label = stringResource(R.string.auth_shum_number_field),
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.fillMaxWidth(),
                    showPaste = true
                )
                ShumNumberLookupStatus(stringResource(R.string.auth_shum_number_help))
                // When a lookup fails, result stays null, so only this message shows.
                if (error != null) {
                    Text(
                        text = error!!,
                        color = if (missing) MutedText else MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                if (hasResult && result != null) {
                    ShumNumberResultBox(
                        profile = result!!,
                        hint = stringResource(R.string.chat_search_number_result)
                    )
                }
            }
        },
        confirmButton = {
            if (hasResult && normalizeShumNumber(query) == null) {
                // Done replaces Search only when a lookup has finished and the current text no
                // longer normalizes.
                FriendsButton(text = stringResource(R.string.done), enabled = !busy, onClick = onDismiss)
            } else {
                FriendsButton(
                    text = stringResource(
                        if (searching) R.string.chat_search_number_searching else R.string.chat_search_number_action
                    ),
                    onClick = {
                        search { hasResult = true }
                    },
                    enabled = normalizeShumNumber(query) != null && !searching && !busy
                )
            }
        },
        dismissButton = {
            if (!hasResult || normalizeShumNumber(query) != null) {
                // This is shown in exactly the cases where the Search button is shown. It is
                // disabled during a lookup, so the dialog cannot be closed this way while one is
                // running.
                FriendsButton(
                    text = stringResource(R.string.cancel),
                    fill = false,
                    enabled = !busy && !searching,
                    onClick = onDismiss
                )
            }
        },
        modifier = Modifier.frostedDialogSurface()
    )
}
