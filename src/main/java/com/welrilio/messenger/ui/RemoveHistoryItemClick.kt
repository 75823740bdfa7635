package com.welrilio.messenger.ui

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
    /**
     * editHistory gets the scope plus recent and error states; the lambda only supplies which item
     * to remove.
     */
    override fun invoke() = editHistory(scope, owner, context, recent, error) { history.remove(item) }
}
