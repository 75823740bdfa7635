package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownload
import com.welrilio.messenger.media.ShumotekaEntry
import kotlinx.coroutines.CoroutineScope

// Строка сохранённой записи Шумотеки в ленивом списке.
class EntryItemContent(
    private val items: List<ShumotekaEntry>,
    private val context: Context,
    private val playbackList: List<ShumotekaEntry>,
    private val scope: CoroutineScope,
    private val library: Shumoteka,
    private val discoveryOpened: MutableState<Boolean>,
    private val playerExpanded: MutableState<Boolean>,
    private val downloads: State<Map<String, ShumotekaDownload>>,
    private val operationError: MutableState<String?>,
    private val owner: String,
    private val removeCandidate: MutableState<ShumotekaEntry?>,
    private val share: MutableState<ShumotekaEntry?>,
    private val addToPlaylist: MutableState<ShumotekaEntry?>,
    private val discoveryFocus: MutableState<ShumotekaDiscoveryFocus?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Null when no download is tracked under this entry's key.
        val download = downloads.value[entry.key]
        // Remembered so the row gets the same lambda instance across recompositions until one of
        // the keys changes.
        val play = remember(context, entry, playbackList) {
            { playEntry(context, entry, playbackList) }
        }
        // The account is checked through a lambda, so the result is not fixed when the row is
        // composed.
        val startDownload = remember(scope, context, library, entry) {
            { downloadEntry(scope, library, entry, operationError) { currentAccount(context, owner) } }
        }
        val clear = remember(library, entry) {
            { library.clear(entry.key) }
        }
        val retry = remember(scope, context, library, entry) {
            { retryEntry(scope, library, entry, operationError) { currentAccount(context, owner) } }
        }
        // These only store the entry in shared state. Whoever observes that state performs the
        // actual work.
        val remove = remember(entry) { { removeCandidate.value = entry } }
        val shareAction = remember(entry) { { share.value = entry } }
        val playlistAction = remember(entry) { { addToPlaylist.value = entry } }
        val discovery = remember(discoveryOpened, playerExpanded, entry) {
            {
                // The focus is written before the panel opens, so it already points at this saved
                // entry.
                discoveryFocus.value = ShumotekaDiscoveryFocus(
                    kind = ShumotekaDiscoveryKind.SavedEntry,
                    key = entry.key
                )
                discoveryOpened.value = true
                // Opening discovery always collapses the player.
                playerExpanded.value = false
            }
        }
        ShumotekaSavedRow(
            entry = entry,
            download = download,
            defaultPlay = play,
            defaultDownload = startDownload,
            defaultClear = clear,
            defaultRetry = retry,
            defaultRemove = remove,
            defaultShare = shareAction,
            defaultAddToPlaylist = playlistAction,
            defaultDiscover = discovery
        )
    }
}
