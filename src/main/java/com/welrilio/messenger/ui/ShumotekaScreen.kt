package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicPlaybackService
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownloadPhase
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.network.DeviceIdentity

/**
 * The chat list and the library under the "Чаты / Шумотека" bar. While a cassette is selected its
 * mini player sits over either tab and opens the full player.
 */
@Composable
internal fun ShumotekaTabs(viewModel: ChatViewModel, chats: List<SocialConversation>, chatList: @Composable () -> Unit) {
    val context = LocalContext.current.applicationContext
    val owner = DeviceIdentity(context).id
    val scope = rememberCoroutineScope()
    var librarySelected by remember { mutableStateOf(false) }
    var queueOpen by remember { mutableStateOf(false) }
    val playerExpanded = remember { mutableStateOf(false) }
    val discoveryOpened = remember { mutableStateOf(false) }
    val discoveryFocus = remember { mutableStateOf<MusicSelection?>(null) }
    val share = remember { mutableStateOf<ShumotekaEntry?>(null) }
    val addToPlaylist = remember { mutableStateOf<ShumotekaEntry?>(null) }
    val operationError = remember { mutableStateOf<String?>(null) }
    // The service's queue controls, as the picture-in-picture window sends them.
    val previous = { MusicPlaybackService.action(context, "com.welrilio.messenger.music.PREVIOUS").send() }
    val next = { MusicPlaybackService.action(context, "com.welrilio.messenger.music.NEXT").send() }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            if (librarySelected) ShumotekaScreen(operationError, playerExpanded, discoveryOpened, discoveryFocus, share, addToPlaylist)
            else chatList()
        }
        HomeImeChrome(homeChromeCoveredByKeyboard()) {
            Column {
                BackgroundMusic.selection?.let { selection ->
                    ShumotekaMiniPlayer(selection, BackgroundMusic.state, { BackgroundMusic.toggle(context, selection) },
                        next.takeIf { BackgroundMusic.queueNext }) { playerExpanded.value = true }
                }
                ShumotekaNavigation(librarySelected, onChats = { librarySelected = false }, onLibrary = { librarySelected = true })
            }
        }
    }
    BackgroundMusic.selection?.takeIf { playerExpanded.value }?.let { selection ->
        val library = Shumoteka.get(context)
        val entries by library.entries.collectAsStateWithLifecycle()
        val saved = entries.firstOrNull { it.key == selection.key }
        ShumotekaPlayerSheet(
            selection = selection,
            state = BackgroundMusic.state,
            source = uiText(R.string.shumoteka_title, "Шумотека"),
            inLibrary = saved != null,
            upcoming = BackgroundMusic.queueTracks.dropWhile { it.key != selection.key }.drop(1),
            onToggle = { BackgroundMusic.toggle(context, selection) },
            onSeek = { BackgroundMusic.seek(context, selection, it) },
            onPrevious = previous.takeIf { BackgroundMusic.queuePrevious },
            onNext = next.takeIf { BackgroundMusic.queueNext },
            onAdd = { operation(scope, operationError, context, owner) { library.add(selection) } },
            onAddPlaylist = { addToPlaylist.value = saved ?: ShumotekaEntry(selection, addedAt = System.currentTimeMillis()) },
            onShare = saved?.let { { share.value = it } },
            onQueue = { queueOpen = true },
            actionError = operationError.value,
            onDismiss = { playerExpanded.value = false },
            onDiscover = { discover(discoveryFocus, discoveryOpened, playerExpanded, selection) },
        )
    }
    if (queueOpen) ShumotekaQueueSheet { queueOpen = false }
    if (discoveryOpened.value) MusicDiscoverySheet(Shumoteka.get(context), discoveryFocus.value) { discoveryOpened.value = false }
    addToPlaylist.value?.let { entry ->
        val library = Shumoteka.get(context)
        val playlists by library.playlistEntries.collectAsStateWithLifecycle()
        AddCassetteToPlaylists(library, entry, playlists) { addToPlaylist.value = null }
    }
    share.value?.let { entry ->
        ForwardMessageDialog(chats, onDismiss = { share.value = null }, title = uiText(R.string.shumoteka_share, "Поделиться в чате")) {
            viewModel.shareCassette(entry.key, it)
        }
    }
}

/** The library tab: the saved cassettes, each a [ShumotekaSavedRow]; a tap plays the library as the queue. */
@Composable
internal fun ShumotekaScreen(
    operationError: MutableState<String?>,
    playerExpanded: MutableState<Boolean>,
    discoveryOpened: MutableState<Boolean>,
    discoveryFocus: MutableState<MusicSelection?>,
    share: MutableState<ShumotekaEntry?>,
    addToPlaylist: MutableState<ShumotekaEntry?>,
) {
    val context = LocalContext.current.applicationContext
    val owner = DeviceIdentity(context).id
    val library = remember(owner) { Shumoteka.get(context) }
    val scope = rememberCoroutineScope()
    val entries by library.entries.collectAsStateWithLifecycle()
    val playlists by library.playlistEntries.collectAsStateWithLifecycle()
    val downloads = library.downloads.collectAsStateWithLifecycle()
    val libraryError by library.error.collectAsStateWithLifecycle()
    val removeCandidate = remember { mutableStateOf<ShumotekaEntry?>(null) }
    val tokens = AppAppearance.tokens
    Surface(Modifier.fillMaxSize(), color = tokens.background, contentColor = tokens.text) {
        Column {
            (libraryError ?: operationError.value)?.let { Text(it, Modifier.padding(12.dp), color = tokens.error) }
            val row = EntryItemContent(entries, context, entries, scope, library, discoveryOpened, playerExpanded, downloads,
                operationError, owner, removeCandidate, share, addToPlaylist, discoveryFocus)
            LazyColumn(Modifier.fillMaxSize().testTag("shumoteka-library")) {
                items(entries.size, key = EntryKeyItems({ it.key }, entries), contentType = EntryContentTypeItems({ null }, entries)) { row(this, it) }
            }
        }
    }
    removeCandidate.value?.let { entry ->
        val phase = downloads.value[entry.key]?.phase
        ShumotekaRemovalDialog(
            entry = entry,
            playlistCount = playlists.count { entry.key in it.trackKeys },
            working = phase != null && phase != ShumotekaDownloadPhase.NONE,
            onConfirm = {
                removeCandidate.value = null
                operation(scope, operationError, context, owner) { removeEntryFromLibrary(library, entry) }
            },
            onDismiss = { removeCandidate.value = null },
        )
    }
}
