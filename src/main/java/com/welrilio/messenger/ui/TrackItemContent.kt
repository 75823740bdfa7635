package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.VkTrack
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope

// Строка VK-трека в ленивом списке; отмечает, сохранён ли трек в Шумотеке.
class TrackItemContent(
    private val items: List<VkTrack>,
    private val savedKeys: HashSet<String>,
    private val library: Shumoteka,
    private val scope: CoroutineScope,
    private val context: Context,
    private val discoveryOpened: MutableState<Boolean>,
    private val playerExpanded: MutableState<Boolean>,
    private val removeCandidate: MutableState<MusicSelection?>,
    private val operationError: MutableState<String?>,
    private val owner: String,
    private val addToPlaylist: MutableState<MusicSelection?>,
    private val discoveryFocus: MutableState<ShumotekaDiscoveryFocus?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val track = items[index]
        // Rebuilt only when the track instance changes, so selection.key stays stable across
        // recompositions.
        val selection = remember(track) { MusicSelection(trackItem = track) }
        // A plain HashSet is not observed by Compose. The saved mark changes only when this row
        // recomposes.
        val saved = savedKeys.contains(selection.key)
        val remove = remember(library, selection, scope, context) {
            { removeSelection(library, selection, removeCandidate, scope, operationError) { currentAccount(context, owner) } }
        }
        val playlist = remember(selection) { { addToPlaylist.value = selection } }
        val discovery = remember(discoveryOpened, playerExpanded, selection) {
            {
                // The focus is written before the panel opens and uses the network-selection kind.
                discoveryFocus.value = ShumotekaDiscoveryFocus(
                    kind = ShumotekaDiscoveryKind.NetworkSelection,
                    key = selection.key
                )
                discoveryOpened.value = true
                // Opening discovery always collapses the player.
                playerExpanded.value = false
            }
        }
        ShumotekaNetworkRow(
            selection = selection,
            saved = saved,
            defaultRemove = remove,
            defaultPlaylist = playlist,
            defaultDiscover = discovery
        )
    }
}
