package com.welrilio.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PlaylistTransfer
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.network.DeviceIdentity

// Импортирует архив плейлиста и, если аккаунт не сменился, открывает импортированный плейлист.
internal suspend fun importPlaylist(
    context: Context,
    library: Shumoteka,
    uri: Uri,
    owner: String,
    showPlaylists: MutableState<Boolean>,
    openedPlaylist: MutableState<String?>
): String {
    val name = PlaylistTransfer.importArchive(context, library, uri)
    // The archive is imported either way; the view only switches to the new playlist if the owner
    // account is still current after the suspending import.
    if (currentAccount(context, owner)) {
        showPlaylists.value = true
        openedPlaylist.value = name
    }
    return uiText(R.string.playlist_imported, "Плейлист добавлен в Шумотеку")
}

/** True while owner is still the device's account and no logout is running. */
internal fun currentAccount(context: Context, owner: String): Boolean =
    DeviceIdentity(context).id == owner && !AccountStorage.loggingOut(context)
