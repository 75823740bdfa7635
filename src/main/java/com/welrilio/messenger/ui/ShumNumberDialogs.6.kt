package com.welrilio.messenger.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Number search input field and its submit button; both start the search through runSearch.
@Composable
internal fun searchField(
    query: MutableState<String>,
    scope: CoroutineScope,
    viewModel: ChatViewModel,
    onDismiss: () -> Unit,
    locked: MutableState<Boolean>,
    searching: MutableState<Boolean>,
    searchId: MutableIntState,
    profile: MutableState<ShumNumberProfile?>,
    error: MutableState<String?>,
    showProfile: MutableState<Boolean>,
    retried: MutableState<Boolean>,
    done: MutableState<Boolean>,
    searchJob: MutableState<Job?>,
    fieldModifier: Modifier,
) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { text ->
            // Editing the query cancels any running search and clears the previous result.
            if (text.length <= 64) {
                // Bumping searchId on every accepted edit gives each query text a distinct id, so
                // an earlier search can be told apart from the current one.
                searchId.intValue += 1
                // Cancelling first stops a search for the old text from finishing after the edit.
                // This does nothing when no search has started.
                searchJob.value?.cancel()
                // Cleared right away so the button leaves its loading state without waiting on the
                // cancelled job.
                searching.value = false
                query.value = text
                profile.value = null
                showProfile.value = false
                error.value = null
                retried.value = false
                done.value = false
            } else {
                // Text over 64 characters is rejected. The query keeps its previous value and only
                // the error is shown.
                error.value = uiText(R.string.copy_dc1a01e19a4b, "Введи шум‑номер из 9 цифр.")
            }
        },
        modifier = fieldModifier.testTag("shum-number-search-input"),
        enabled = !locked.value,
        placeholder = { Text("000 000 000") },
        visualTransformation = NumberInputTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = {
            runSearch(scope, query, searching, locked, searchId, profile, error, showProfile, retried, done, viewModel, searchJob, onDismiss)
        }),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = numberPaper,
            unfocusedContainerColor = numberPaper,
        ),
    )
}

/**
 * Submit button whose label follows the search state. It starts the same runSearch as the keyboard
 * search action.
 */
@Composable
internal fun submitButton(
    normalizedQuery: String?,
    query: MutableState<String>,
    scope: CoroutineScope,
    viewModel: ChatViewModel,
    onDismiss: () -> Unit,
    searching: MutableState<Boolean>,
    error: MutableState<String?>,
    retried: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    searchId: MutableIntState,
    profile: MutableState<ShumNumberProfile?>,
    showProfile: MutableState<Boolean>,
    done: MutableState<Boolean>,
    searchJob: MutableState<Job?>,
    buttonModifier: Modifier,
) {
    // A running search overrides the error state. The middle label shows only while an error
    // exists and retried is false; after that the default label returns.
    val mainText = when {
        searching.value -> uiText(R.string.copy_68ce23722640, "Ищем…")
        error.value != null && !retried.value -> uiText(R.string.copy_5189135a6110, "Повторить")
        else -> uiText(R.string.copy_be6156b8e4de, "Найти")
    }
    // Disabled until normalizedQuery is non-null and while the dialog is locked.
    NumberButton(mainText, onClick = { runSearch(scope, query, searching, locked, searchId, profile, error, showProfile, retried, done, viewModel, searchJob, onDismiss) }, modifier = buttonModifier.testTag("shum-number-search-submit"), enabled = normalizedQuery != null && !locked.value, loading = searching.value)
}
