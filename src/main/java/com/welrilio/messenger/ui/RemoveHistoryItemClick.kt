/*
 * Turns a click on a history row into removal of that row through editHistory, which the play and
 * search actions share. editHistory launches the change on scope, so the click returns at once and
 * the outcome lands later in recent or error.
 */
package com.welrilio.messenger.ui

import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.MusicSearchHistory
import kotlinx.coroutines.CoroutineScope

internal class RemoveHistoryItemClick(
    private val history: MusicSearchHistory,
    private val item: String,
    private val scope: CoroutineScope,
    private val owner: String,
    private val context: Context,
    private val recent: MutableState<List<String>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = editHistory(scope, owner, context, recent, error) { history.remove(item) }
}

/**
 * Runs one change of the search history for owner and shows the list it returns. A failed change
 * leaves the shown list as it was.
 */
internal fun editHistory(
    scope: CoroutineScope,
    owner: String,
    context: Context,
    recent: MutableState<List<String>>,
    error: MutableState<String?>,
    change: suspend () -> List<String>,
) {
    scope.launch {
        try {
            val rows = change()
            // The account is checked after the suspend change, since owner may no longer be
            // current once it finishes; a stale result is dropped.
            if (currentAccount(context, owner)) {
                recent.value = rows
                error.value = null
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends rather than showing it as an error.
            throw e
        } catch (e: Exception) {
            if (currentAccount(context, owner)) {
                error.value = e.message ?: e.toString()
            }
        }
    }
}
