/*
 * Draws one row of the recent-searches list for the query at a given index. The query text is a
 * full-width button that runs a SubmitQueryAction, and a trailing × button runs a
 * RemoveHistoryItemClick. Both actions share the constructor's collaborators and the shared recent
 * and error holders. Only the submit action also receives the query, recent-tab, loading,
 * completed-query and retry holders. An instance serves as lazy-list item content, called with the
 * item scope and an index.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import com.welrilio.messenger.media.MusicSearchHistory
import kotlinx.coroutines.CoroutineScope

/**
 * The itemScope argument is not used, and enabled turns both buttons on or off together.
 */
internal class VkMusicPickerRecentItem(
    private val items: List<String>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val history: MusicSearchHistory,
    private val enabled: Boolean,
    private val queryState: MutableState<String>,
    private val recentTabState: MutableState<Boolean>,
    private val owner: String,
    private val recentState: MutableState<List<String>>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val completedQueryState: MutableState<String>,
    private val retryState: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, since List indexing throws otherwise; the same string is
        // the label, a remember key and part of the test tag.
        val query = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick =
                    remember(focus, keyboard, scope, context, history, query) {
                        SubmitQueryAction(
                            item = query,
                            focus = focus,
                            keyboard = keyboard,
                            query = queryState,
                            recentTab = recentTabState,
                            history = history,
                            scope = scope,
                            owner = owner,
                            context = context,
                            recent = recentState,
                            error = errorState,
                            loading = loadingState,
                            completedQuery = completedQueryState,
                            retry = retryState,
                        )
                    },
                enabled = enabled,
                modifier =
                    Modifier
                        .weight(1f)
                        .testTag("music-recent-$query"),
            ) { Text(query) }
            IconButton(
                onClick =
                    remember(scope, context, history, query) {
                        RemoveHistoryItemClick(
                            history = history,
                            item = query,
                            scope = scope,
                            owner = owner,
                            context = context,
                            recent = recentState,
                            error = errorState,
                        )
                    },
                enabled = enabled,
                content = { Text("×") },
            )
        }
    }
}
