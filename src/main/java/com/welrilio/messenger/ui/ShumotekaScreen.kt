/*
 * Hosts the home screen's two tabs and the library tab itself. ShumotekaTabs switches between the
 * chat list and ShumotekaScreen and keeps the mini player and tab bar at the bottom. It also owns
 * the states several parts share: player expanded, discovery, sharing, adding to a playlist and
 * the last operation error. ShumotekaScreen writes into those states, and ShumotekaTabs draws the
 * sheets and dialogs they open above either tab. ShumotekaScreen collects the library's entries,
 * playlists, downloads and error. It shows an opened playlist, the saved library with its
 * playlists, or network search results, chosen by openedPlaylist and showPlaylists. Every library
 * change goes through operation with this screen's scope, error state, context and owner.
 */
package com.welrilio.messenger.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.ImeAction
import com.welrilio.messenger.media.MusicSearchPhase
import com.welrilio.messenger.media.PlaylistArchive
import com.welrilio.messenger.media.ShumotekaPlaylist
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
    // The application context is what the playback service, the library and the operations are
    // given.
    val context = LocalContext.current.applicationContext
    // The owner id is read from DeviceIdentity on each composition and passed to every operation.
    val owner = DeviceIdentity(context).id
    // This is the scope handed to every operation started from the player sheet.
    val scope = rememberCoroutineScope()
    // These use remember, so they reset if this composable leaves composition. Only
    // librarySelected and queueOpen are delegated because they stay local to this composable.
    var librarySelected by remember { mutableStateOf(false) }
    var queueOpen by remember { mutableStateOf(false) }
    // The shared flags are kept as MutableState objects rather than delegated, so ShumotekaScreen
    // can receive them and write to them directly.
    val playerExpanded = remember { mutableStateOf(false) }
    val discoveryOpened = remember { mutableStateOf(false) }
    val discoveryFocus = remember { mutableStateOf<MusicSelection?>(null) }
    val share = remember { mutableStateOf<ShumotekaEntry?>(null) }
    val addToPlaylist = remember { mutableStateOf<ShumotekaEntry?>(null) }
    val sharePlaylist = remember { mutableStateOf<String?>(null) }
    val operationError = remember { mutableStateOf<String?>(null) }
    // The service's queue controls, as the picture-in-picture window sends them.
    val previous = { MusicPlaybackService.action(context, "com.welrilio.messenger.music.PREVIOUS").send() }
    // Both queue controls are rebuilt each composition. The players receive them only through
    // takeIf, so next or previous is null when BackgroundMusic reports no track in that direction.
    val next = { MusicPlaybackService.action(context, "com.welrilio.messenger.music.NEXT").send() }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the active tab all the height above the bottom controls.
        Box(Modifier.weight(1f)) {
            // The library tab gets the shared states. The chat tab gets nothing beyond its own
            // content.
            if (librarySelected) ShumotekaScreen(viewModel, operationError, playerExpanded, discoveryOpened, discoveryFocus, share, addToPlaylist, sharePlaylist)
            else chatList()
        }
        HomeImeChrome(homeChromeCoveredByKeyboard()) {
            Column(Modifier.navigationBarsPadding()) {
                // The mini player exists only while BackgroundMusic has a selection. Its last
                // callback expands the full player, and its next control is null when there is no
                // next track.
                BackgroundMusic.selection?.let { selection ->
                    ShumotekaMiniPlayer(selection, BackgroundMusic.state, { BackgroundMusic.toggle(context, selection) },
                        next.takeIf { BackgroundMusic.queueNext }) { playerExpanded.value = true }
                }
                // Switching tabs only flips librarySelected; the library tab's own local state is
                // dropped whenever it leaves composition.
                ShumotekaNavigation(librarySelected, onChats = { librarySelected = false }, onLibrary = { librarySelected = true })
            }
        }
    }
    // The full player is shown only when there is a selection and playerExpanded is true at the
    // same time.
    BackgroundMusic.selection?.takeIf { playerExpanded.value }?.let { selection ->
        val library = Shumoteka.get(context)
        val entries by library.entries.collectAsStateWithLifecycle()
        // `saved` is the library entry with the same key. It decides inLibrary and sharing, and it
        // is reused when adding to a playlist.
        val saved = entries.firstOrNull { it.key == selection.key }
        // `upcoming` is the queue after the current track. For example, with queue [a, b, c] and b
        // playing, it is [c]; if the current key is not in the queue, dropWhile empties the list.
        // onShare is null unless the track is saved, and onAddPlaylist uses the saved entry or a
        // new one stamped with the current time.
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
    // The queue sheet closes itself through its callback.
    if (queueOpen) ShumotekaQueueSheet { queueOpen = false }
    // The discovery sheet opens on discoveryFocus, which may be null.
    if (discoveryOpened.value) MusicDiscoverySheet(Shumoteka.get(context), discoveryFocus.value) { discoveryOpened.value = false }
    // This dialog serves the player sheet, saved rows and found tracks alike, because all of them
    // write addToPlaylist. Dismissing it clears that state.
    addToPlaylist.value?.let { entry ->
        val library = Shumoteka.get(context)
        // The playlists are collected only while this dialog is showing.
        val playlists by library.playlistEntries.collectAsStateWithLifecycle()
        AddCassetteToPlaylists(library, entry, playlists) { addToPlaylist.value = null }
    }
    // The cassette is shared by its key, together with the value the forward dialog passes back.
    share.value?.let { entry ->
        ForwardMessageDialog(chats, onDismiss = { share.value = null }, title = uiText(R.string.shumoteka_share, "Поделиться в чате")) {
            viewModel.shareCassette(entry.key, it)
        }
    }
    // The playlist is shared by its id, together with the value the forward dialog passes back.
    sharePlaylist.value?.let { id ->
        ForwardMessageDialog(chats, onDismiss = { sharePlaylist.value = null }, title = uiText(R.string.playlist_share, "Поделиться плейлистом")) {
            viewModel.sharePlaylist(id, it)
        }
    }
}

/**
 * The library tab: "Найти кассеты" over play all and shuffle, then the playlists (create, import,
 * a card each) and the saved cassettes, each a [ShumotekaSavedRow]. A query shows the cassettes
 * found on the network instead; an opened playlist takes the whole tab.
 */
@Composable
internal fun ShumotekaScreen(
    viewModel: ChatViewModel,
    operationError: MutableState<String?>,
    playerExpanded: MutableState<Boolean>,
    discoveryOpened: MutableState<Boolean>,
    discoveryFocus: MutableState<MusicSelection?>,
    share: MutableState<ShumotekaEntry?>,
    addToPlaylist: MutableState<ShumotekaEntry?>,
    sharePlaylist: MutableState<String?>,
) {
    val context = LocalContext.current.applicationContext
    val owner = DeviceIdentity(context).id
    // The library is remembered per owner, but Shumoteka.get takes only the context, so a change
    // of owner only triggers a fresh get.
    val library = remember(owner) { Shumoteka.get(context) }
    val scope = rememberCoroutineScope()
    val entries by library.entries.collectAsStateWithLifecycle()
    val playlists by library.playlistEntries.collectAsStateWithLifecycle()
    // The downloads are kept as a State rather than delegated, so the row renderer and the removal
    // dialog can read its current value.
    val downloads = library.downloads.collectAsStateWithLifecycle()
    val libraryError by library.error.collectAsStateWithLifecycle()
    // These are local to the library tab. Switching to chats removes the tab from composition, so
    // the query, the opened playlist and any notice are lost when it returns.
    val removeCandidate = remember { mutableStateOf<ShumotekaEntry?>(null) }
    val showPlaylists = remember { mutableStateOf(true) }
    val openedPlaylist = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<ShumotekaPlaylist?>(null) }
    val nameDialog = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val exportId = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    // One search object per owner. The account is supplied lazily through currentAccount.
    val search = remember(owner) { viewModel.shumotekaSearchFor(owner) { currentAccount(context, owner) } }
    val found by search.state.collectAsStateWithLifecycle()
    val foundRemoval = remember { mutableStateOf<MusicSelection?>(null) }
    val foundToPlaylist = remember { mutableStateOf<MusicSelection?>(null) }
    // `run` binds operation to this screen's scope and error state. It is the `operation` given to
    // every playlist composable.
    val run: (suspend () -> Unit) -> Unit = { operation(scope, operationError, context, owner, it) }
    // onExport stores the playlist id before launching the picker. This callback reads the id and
    // clears it, so a cancelled picker (a null uri) just drops the id. The text the export returns
    // becomes the notice.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(PlaylistArchive.MIME)) { uri ->
        val id = exportId.value
        exportId.value = null
        if (uri != null && id != null) run { notice.value = ExportFileAction(context, library, id, uri)() }
    }
    // Importing can also change which playlists show or which one is open, because it is given
    // both of those states. The text it returns becomes the notice.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) run { notice.value = importPlaylist(context, library, uri, owner, showPlaylists, openedPlaylist) }
    }
    val onShare: (String) -> Unit = { sharePlaylist.value = it }
    // The suggested file name is the playlist's name plus the archive extension. An id with no
    // matching playlist yields a name that is only the extension part.
    val onExport: (String) -> Unit = { id ->
        exportId.value = id
        exporter.launch(playlists.firstOrNull { it.id == id }?.name.orEmpty() + "." + PlaylistArchive.EXTENSION)
    }
    val tokens = AppAppearance.tokens
    Surface(Modifier.fillMaxSize(), color = tokens.background, contentColor = tokens.text) {
        Column(Modifier.statusBarsPadding()) {
            (libraryError ?: operationError.value)?.let { Text(it, Modifier.padding(12.dp), color = tokens.error) }
            // The library error is shown in preference to the operation error, and only the
            // library error offers a retry.
            if (libraryError != null) {
                TextButton(onClick = { run(RetryLoadAction(library)) }, modifier = Modifier.testTag("shumoteka-retry"),
                    content = ComposableSingletonsShumotekaScreen.repeatButtonText)
            }
            notice.value?.let { Text(it, Modifier.padding(horizontal = 12.dp).testTag("shumoteka-notice")) }
            // The open playlist is looked up by id among the current playlists. If the id no
            // longer matches, for example after a deletion, the library view returns.
            val opened = playlists.firstOrNull { it.id == openedPlaylist.value }
            if (opened != null) {
                ShumotekaOpenedPlaylist(opened, entries, library, run, { openedPlaylist.value = null }, onShare, onExport, editing, nameDialog)
            } else {
            // Typing updates the query, shows playlists only for a blank query, and passes every
            // change to the search. For example, "  " keeps the playlists in view, yet the clear
            // icon appears because the text is not empty.
            OutlinedTextField(
                value = query.value,
                onValueChange = {
                    query.value = it
                    showPlaylists.value = it.isBlank()
                    search.updateQuery(it)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("shumoteka-search"),
                placeholder = ComposableSingletonsShumotekaPlaylists.searchCassettesText,
                leadingIcon = ComposableSingletonsShumotekaScreen.searchIcon,
                trailingIcon = if (query.value.isEmpty()) null else {
                    {
                        // Clearing resets the query, shows the playlists again and clears the
                        // search.
                        IconButton(onClick = { query.value = ""; showPlaylists.value = true; search.updateQuery("") },
                            content = ComposableSingletonsShumotekaScreen.clearQueryIcon)
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search.submit(query.value) }),
            )
            // The view is chosen by showPlaylists, not by query, so the blank-query rule above
            // decides between library and results.
            if (showPlaylists.value) {
                Row(Modifier.padding(horizontal = 12.dp)) {
                    // Play all and shuffle cover every saved entry, with "shumoteka" as the
                    // source.
                    ShumotekaQueueActions("shumoteka", entries.isNotEmpty(), { entries.map { it.selection } }, "shumoteka")
                }
                // The row renderers are rebuilt each composition from the current lists and
                // states.
                val row = EntryItemContent(entries, context, entries, scope, library, discoveryOpened, playerExpanded, downloads,
                    operationError, owner, removeCandidate, share, addToPlaylist, discoveryFocus)
                val card = ShumotekaPlaylistItemContent(playlists, entries, tokens, { openedPlaylist.value = it.id }, onShare, onExport,
                    run, library, editing, nameDialog)
                LazyColumn(Modifier.fillMaxSize().testTag("shumoteka-library")) {
                    // Create clears `editing` so the name dialog creates rather than renames.
                    // Import opens the document picker for any file type.
                    shumotekaPlaylistItems(playlists, card, { editing.value = null; nameDialog.value = true }) { importer.launch(arrayOf("*/*")) }
                    items(entries.size, key = EntryKeyItems({ it.key }, entries), contentType = EntryContentTypeItems({ null }, entries)) { row(this, it) }
                }
            } else {
                val tracks = found.results.tracks
                // The set of saved keys is rebuilt only when entries change, and it lets each
                // found row tell whether it is already saved.
                val saved = remember(entries) { entries.mapTo(HashSet()) { it.key } }
                val row = TrackItemContent(tracks, saved, library, scope, context, discoveryOpened, playerExpanded, foundRemoval,
                    operationError, owner, foundToPlaylist, discoveryFocus)
                // The progress strip shows while a query is waiting out the debounce and while it
                // is searching.
                if (found.phase == MusicSearchPhase.SEARCHING || found.phase == MusicSearchPhase.DEBOUNCING) SignalTapeProgress(Modifier.fillMaxWidth())
                // Retry resubmits whatever query is currently in the field.
                if (found.phase == MusicSearchPhase.FAILED) {
                    TextButton(onClick = { search.submit(query.value) }, content = ComposableSingletonsShumotekaScreen.repeatSearchButtonText)
                }
                LazyColumn(Modifier.fillMaxSize().testTag("shumoteka-found")) {
                    items(tracks.size, key = { tracks[it].key }) { row(this, it) }
                }
            }
            }
        }
    }
    // The name dialog is drawn over whichever view is showing. A created playlist's id opens it at
    // once.
    if (nameDialog.value) ShumotekaPlaylistNameDialog(editing, nameDialog, library, run) { openedPlaylist.value = it }
    // A found track goes to the same playlist and removal dialogs as a saved one.
    LaunchedEffect(foundToPlaylist.value) {
        // The effect reruns whenever the request changes. The request is cleared first, so asking
        // again for the same track triggers the effect again. The saved entry is reused if there
        // is one; otherwise a new entry is made.
        foundToPlaylist.value?.let { selection ->
            foundToPlaylist.value = null
            addToPlaylist.value = entries.firstOrNull { it.key == selection.key } ?: ShumotekaEntry(selection, addedAt = System.currentTimeMillis())
        }
    }
    LaunchedEffect(foundRemoval.value) {
        foundRemoval.value?.let { selection ->
            foundRemoval.value = null
            // If the found track is not in the library, firstOrNull gives null and no removal
            // dialog opens.
            removeCandidate.value = entries.firstOrNull { it.key == selection.key }
        }
    }
    // The dialog is told how many playlists hold the key, and whether its download phase exists
    // and is anything but NONE. Confirming clears the candidate before the removal runs.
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
