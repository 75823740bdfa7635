/*
 * Turns a chosen or typed query into a search submission. The class holds the screen state and
 * forwards it with item to submitQuery, which updates focus, keyboard, query, tab, error and retry
 * at once on the calling thread. The history write is left to editHistory, which runs it on scope
 * and later updates recent or error.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.welrilio.messenger.media.MusicSearchHistory
import kotlinx.coroutines.CoroutineScope

internal class SubmitQueryAction(
    private val item: String,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val query: MutableState<String>,
    private val recentTab: MutableState<Boolean>,
    private val history: MusicSearchHistory,
    private val scope: CoroutineScope,
    private val owner: String,
    private val context: Context,
    private val recent: MutableState<List<String>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val completedQuery: MutableState<String>,
    private val retry: MutableIntState,
) : () -> Unit {
    override fun invoke() = submitQuery(focus, keyboard, query, recentTab, history, scope, owner, context, recent, error, loading, completedQuery, retry, item)
}

/**
 * Searches for item: the keyboard goes away, the results tab shows, and a new search round starts
 * through retry; the query is remembered in the history.
 */
private fun submitQuery(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    query: MutableState<String>,
    recentTab: MutableState<Boolean>,
    history: MusicSearchHistory,
    scope: CoroutineScope,
    owner: String,
    context: Context,
    recent: MutableState<List<String>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    completedQuery: MutableState<String>,
    retry: MutableIntState,
    item: String,
) {
    val text = item.trim()
    // An empty or blank item is ignored, so no search starts and focus stays where it is.
    if (text.isEmpty()) return
    focus.clearFocus()
    keyboard?.hide()
    // query takes the trimmed text, e.g. "  rock " becomes "rock", the same value that is
    // remembered below.
    query.value = text
    recentTab.value = false
    error.value = null
    // Incrementing retry changes state even when the text repeats the previous query, e.g. 3
    // becomes 4.
    retry.intValue += 1
    editHistory(scope, owner, context, recent, error) { history.remember(text) }
}
