/*
 * Shows a full-screen dialog that searches one chat's saved history as the user types and lists
 * the matching messages, passing a tapped message's id to `open`. The query, the latest results
 * and a failure flag live in composable state. A launched effect restarts the search whenever the
 * query, the chat or the view model's sync revision changes, then collects the view model's result
 * stream into that state. The status line and the result list are both drawn from the same state.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SearchResults
import com.welrilio.messenger.i18n.uiText
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun ConversationSearchDialog(
    viewModel: ChatViewModel,
    chat: String,
    close: () -> Unit,
    open: (String) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on `chat`, so switching to another chat clears the query and drops the old results.
    var query by remember(chat) { mutableStateOf("") }
    var result by remember(chat) { mutableStateOf(SearchResults(searching = false)) }
    // Not keyed on `chat`, but every effect run resets it, and `chat` is one of the effect keys.
    var failed by remember { mutableStateOf(false) }
    // Each new revision reruns the current query, so hits include messages that arrived through
    // sync while the dialog is open.
    val revision by viewModel.syncRevision.collectAsState()

    // Compose cancels the running effect when any key changes, which makes the delay below a
    // debounce: typing "cat" quickly cancels the runs for "c" and "ca" before they ever reach
    // `searchMessages`.
    LaunchedEffect(query, chat, revision) {
        // A blank query gets an empty, non-searching result and stops here, so the hint text is
        // shown instead of a spinner message.
        result = SearchResults(searching = query.isNotBlank())
        failed = false
        if (query.isBlank()) return@LaunchedEffect
        delay(300)
        try {
            // Each emitted `SearchResults` replaces the state whole, so the list can grow as the
            // stream delivers more values.
            viewModel.searchMessages(chat, query) { ExpressionFallback.plain(context, it) }
                .collect { result = it }
        } catch (error: CancellationException) {
            // Cancellation must be rethrown; otherwise a run superseded by newer typing would be
            // caught below and reported as a failure.
            throw error
        } catch (_: Exception) {
            // Any other error keeps the hits gathered so far but clears `searching`, so the
            // failure text is not hidden behind the searching text.
            failed = true
            result = result.copy(searching = false)
        }
    }

    // Turning off the platform width lets the surface use the screen width minus its 12 dp
    // padding.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NumberDesign {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(.85f)
                        .padding(12.dp)
                        .imePadding(),
                    shape = RoundedCornerShape(24.dp, 18.dp, 23.dp, 19.dp),
                    color = numberPaper,
                    contentColor = numberInk,
                    border = BorderStroke(1.5.dp, numberInk),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(uiText(R.string.copy_db206e1c46e7, "Поиск по переписке"), Modifier.weight(1f).padding(end = 8.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                            ShumSettingsButton(close, Modifier, false, true) {
                                Text("×")
                            }
                        }
                        OutlinedTextField(
                            query,
                            { query = it.take(200) },
                            Modifier.fillMaxWidth().testTag("conversation-search-query"),
                            placeholder = { Text("Слово или фраза") },
                            singleLine = true,
                        )
                        // Branch order decides what is shown: a failure outranks an active search,
                        // and a result that is both `limited` and still `searching` shows the
                        // searching text.
                        Text(
                            when {
                                failed -> uiText(R.string.copy_8cba469bef44, "Не получилось прочитать историю. Попробуй ещё раз.")
                                result.searching -> uiText(R.string.copy_e5936584bc45, "Ищем в сохранённой переписке…")
                                query.isBlank() -> uiText(R.string.copy_e7a8ee35898d, "Сообщения и подписи к фото в этом чате")
                                result.limited -> uiText(R.string.copy_14642799aeb3, "Первые 200 совпадений — уточни запрос")
                                result.hits.isEmpty() -> uiText(R.string.copy_480fae1c4bc9, "Ничего не найдено")
                                else -> uiText(R.string.copy_b63f2fa7f898, "Найдено: {0}", result.hits.size)
                            },
                            Modifier.padding(vertical = 10.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        LazyColumn(Modifier.weight(1f)) {
                            // Hit ids are list keys, so rows keep their identity as results
                            // update; Compose requires these keys to be unique.
                            items(result.hits, key = { it.id }) { hit ->
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { open(hit.id) }
                                        .padding(vertical = 12.dp),
                                ) {
                                    Text(hit.text, maxLines = 4, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(hit.time)),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                // Drawn after every hit, including the last.
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
    }
}
