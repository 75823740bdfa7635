/*
 * Gives a composable a save toggle for one music selection in the Shumoteka library. The saved
 * flag follows the library's entries, while busy and error come from state held per selection key.
 * Adding runs immediately; removing an entry that exists first shows a confirmation dialog and
 * only removes on confirm. Both paths go through change(), which starts a coroutine and refuses to
 * act after the device identity changes or while the account is logging out.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownloadPhase
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.network.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * UI snapshot returned on each recomposition; toggle reads live state when called, not the values
 * captured in this object.
 */
data class ShumotekaAddition(
    val saved: Boolean,
    val busy: Boolean,
    val error: String?,
    val toggle: () -> Unit,
)

@Composable
fun rememberShumotekaAddition(
    selection: MusicSelection,
    sourceChatId: String? = null
): ShumotekaAddition {
    val context = LocalContext.current
    val appContext = context.applicationContext
    /**
     * The identity at first composition; toggle and change compare against it so taps after an
     * account switch do nothing.
     */
    val owner = remember { DeviceIdentity(appContext).id }
    val library = remember { Shumoteka.get(appContext) }
    /**
     * Maps entries to a single boolean and drops repeats, so recomposition happens only when this
     * key's saved status flips; the initial value reads the current entries so the first frame is
     * already correct.
     */
    val added by remember(library, selection.key) {
        library.entries
            .map { entries -> entries.any { it.key == selection.key } }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(
        initialValue = library.entries.value.any { it.key == selection.key }
    )
    /**
     * Keyed on selection.key, so busy, error and a pending dialog start fresh when the selection
     * changes.
     */
    val busy = remember(selection.key) { mutableStateOf(false) }
    val error = remember(selection.key) { mutableStateOf<String?>(null) }
    var pendingRemoval by remember(selection.key) { mutableStateOf<ShumotekaEntry?>(null) }
    val scope = rememberCoroutineScope()
    /**
     * The playlist and download flows are collected only while a removal is pending, because these
     * calls sit inside the let block.
     */
    pendingRemoval?.let { track ->
        val playlists by library.playlistEntries.collectAsStateWithLifecycle()
        val downloads by library.downloads.collectAsStateWithLifecycle()
        // Counts playlists containing the track, for example 2 when it appears in two of three
        // playlists.
        val playlistCount = playlists.count { track.key in it.trackKeys }
        // True only for a download record whose phase is set and is not NONE; a missing record or
        // a null phase gives false.
        val isDownloading = downloads[track.key]?.phase?.takeIf {
            it != ShumotekaDownloadPhase.NONE
        } != null
        ShumotekaRemovalDialog(
            entry = track,
            playlistCount = playlistCount,
            working = isDownloading,
            onConfirm = {
                pendingRemoval = null
                change(
                    appContext, owner, scope, busy, error, library,
                    selection, sourceChatId, remove = true
                )
            },
            onDismiss = { pendingRemoval = null }
        )
    }
    return ShumotekaAddition(
        saved = added,
        busy = busy.value,
        error = error.value,
        toggle = {
            if (!busy.value && DeviceIdentity(appContext).id == owner &&
                !AccountStorage.loggingOut(appContext)
            ) {
                // Looked up at tap time rather than from the saved flag, so the dialog receives
                // the actual current entry.
                val entry = library.entries.value.firstOrNull { it.key == selection.key }
                if (entry != null) {
                    pendingRemoval = entry
                    return@ShumotekaAddition
                }
                change(
                    appContext, owner, scope, busy, error, library,
                    selection, sourceChatId, remove = false
                )
            }
        }
    )
}

private fun change(
    appContext: Context,
    owner: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    library: Shumoteka,
    selection: MusicSelection,
    sourceChatId: String?,
    remove: Boolean
) {
    // Checked again here because onConfirm can run long after the tap that opened the dialog.
    if (busy.value || DeviceIdentity(appContext).id != owner ||
        AccountStorage.loggingOut(appContext)
    ) return
    // Set before launching so a repeated tap is ignored until the finally block clears it.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            if (remove) {
                library.remove(selection.key)
            } else {
                // The chat title is looked up on the IO dispatcher only when a source chat is
                // given; the database is closed by use, and a missing conversation yields a null
                // name.
                val conversationName = sourceChatId?.let { chatId ->
                    withContext(Dispatchers.IO) {
                        MessageDatabase(appContext, owner).use { database ->
                            database.socialConversation(chatId)?.title
                        }
                    }
                }
                // Re-check the account after the lookup before saving
                if (DeviceIdentity(appContext).id != owner ||
                    AccountStorage.loggingOut(appContext)
                ) return@launch
                library.add(selection, conversationName)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message depends on the direction; an early return from the account check sets no
            // error.
            error.value = if (remove) {
                uiText(
                    R.string.shumoteka_change_failed,
                    "Не удалось изменить Шумотеку. Попробуй ещё раз."
                )
            } else {
                uiText(
                    R.string.shumoteka_add_failed,
                    "Не удалось сохранить кассету. Нажми + ещё раз."
                )
            }
        } finally {
            // Runs on success, failure, early return and cancellation, so the toggle never stays
            // locked.
            busy.value = false
        }
    }
}
