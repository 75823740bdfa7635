package com.welrilio.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.normalizeShumNumber
import com.welrilio.messenger.i18n.uiText

// Copies the own number to the clipboard; on failure an error text is shown instead.
private fun copyOwnNumber(
    clipboard: ClipboardManager,
    number: OwnShumNumber,
    copied: MutableState<Boolean>,
    error: MutableState<String>,
) {
    try {
        clipboard.setText(AnnotatedString(number.number))
        // Set only after setText returns without throwing; on failure copied keeps its previous
        // value.
        copied.value = true
    } catch (e: Exception) {
        // The error text comes from the string resource, with the inline literal as fallback.
        error.value = uiText(
            R.string.copy_0ae6297cb662,
            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043d\u043e\u043c\u0435\u0440. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0435\u0449\u0451 \u0440\u0430\u0437."
        )
    }
}

private fun dismissSocialOperation(viewModel: ChatViewModel, operation: SocialOperation) {
    // Operations are dismissed by id only.
    viewModel.dismissOperation(operation.id)
}

@Composable
fun ShumNumberSearchDialog(
    viewModel: ChatViewModel,
    owner: String,
    onOpen: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // These flows are collected only while the lifecycle is at least STARTED.
    val snapshot = viewModel.socialSnapshot.collectAsStateWithLifecycle()
    val operations = viewModel.socialOperations.collectAsStateWithLifecycle()
    val submitting = viewModel.socialCommandSubmitting.collectAsStateWithLifecycle()
    val commandError = viewModel.socialCommandError.collectAsStateWithLifecycle()
    // Only the query is saveable, so it survives configuration changes and process recreation;
    // every other flag below resets to its initial value.
    val query = rememberSaveable { mutableStateOf("") }
    val selectedResult = remember { mutableStateOf<String?>(null) }
    val showDetails = remember { mutableStateOf(false) }
    val searching = remember { mutableStateOf(false) }
    val confirmOpen = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val requestSent = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val confirmTarget = remember { mutableStateOf<String?>(null) }
    val searchToken = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Recomputed from the raw query on every recomposition, so it always matches what is typed.
    val normalized = normalizeShumNumber(query.value)
    // Busy while a command is submitting, a search runs, or any operation is still pending (no error yet).
    val busy = submitting.value || searching.value || operations.value.any { it.error == null }
    NumberDialog(onDismiss) {
        val keyboard = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        // Keyed on the focus manager and keyboard controller, so the lambda is rebuilt only when
        // either changes.
        val hideKeyboard = remember<() -> Unit>(focusManager, keyboard) {
            {
                // Forced clear drops focus even if the focused field would otherwise keep it; the
                // hide call is skipped when no keyboard controller is available.
                focusManager.clearFocus(true)
                keyboard?.hide()
            }
        }
        NumberPage(
            uiText(
                R.string.copy_8fd128683d59,
                "\u041d\u0430\u0439\u0442\u0438 \u043f\u043e \u043d\u043e\u043c\u0435\u0440\u0443"
            ),
            onDismiss
        ) {
            SearchDialogContent(
                onDismiss, query, scope, viewModel, hideKeyboard, searching, showDetails, searchToken,
                selectedResult, searchError, showScanner, requestSent, confirmOpen, confirmTarget,
                normalized, owner, snapshot, operations, busy, onOpen, commandError
            )
        }
    }
}
