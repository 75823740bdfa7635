/*
 * Keeps the produced set of custody messages for one chat and owner current, refetching on outbox,
 * sync or clock changes and polling again while the custody asks for it.
 */
package com.welrilio.messenger.nearby.chat

import androidx.compose.runtime.ProduceStateScope
import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.nearby.relay.AndroidSealedMode
import com.welrilio.messenger.network.SyncProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

// Merged change events trigger a refetch; a custody without recheckAfter schedules no further refetch until the next event.
internal suspend fun ProduceStateScope<Set<String>>.collectCustodyMessages(ui: NearbySealedUi, chat: String, owner: String) {
    try {
        // onStart forces a first fetch, debounce folds bursts within 150 ms into one fetch, and
        // collectLatest cancels any running fetch or wait.
        merge(NearbyChanges.outbox.map { Unit }, SyncProgress.changes, ui.clockChanges()).onStart { emit(Unit) }.debounce(150L).collectLatest {
            var custody = fetchCustody(ui, chat, owner)
            // Stay inside collectLatest so a new event cancels the pending wait.
            while (true) {
                value = custody?.messages ?: emptySet()
                // A null custody or a null recheckAfter ends the polling loop.
                val recheckAfter = custody?.recheckAfter ?: break
                delay(recheckAfter)
                custody = fetchCustody(ui, chat, owner)
            }
        }
    } finally {
        // Clears the state whenever collection ends or is cancelled.
        value = emptySet()
    }
}

private suspend fun fetchCustody(ui: NearbySealedUi, chat: String, owner: String): AndroidSealedMode.Custody? = withContext(Dispatchers.IO) {
    // A failing custody call becomes null, shown as an empty set.
    runCatching { ui.mode.custody(chat, owner) }.getOrNull()
}
