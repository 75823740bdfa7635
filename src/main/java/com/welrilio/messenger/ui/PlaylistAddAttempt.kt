/*
 * Adds a received playlist to the library and turns any failure other than cancellation into a
 * user-facing message in the error state. The busy flag is cleared in every case.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PlaylistAttachment
import com.welrilio.messenger.media.PlaylistTransfer
import com.welrilio.messenger.media.Shumoteka
import java.util.concurrent.CancellationException

private suspend fun addPlaylistReceived(
    context: Context,
    library: Shumoteka,
    playlist: PlaylistAttachment,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        PlaylistTransfer.addReceived(context, library, playlist)
    } catch (cancellation: CancellationException) {
        // Rethrown before the generic catch so that a cancelled coroutine stops instead of showing
        // the failure message.
        throw cancellation
    } catch (_: Exception) {
        error.value = uiText(
            R.string.playlist_add_failed,
            "Не удалось добавить плейлист. Дождись загрузки и попробуй ещё раз."
        )
    } finally {
        // Runs on success, failure and cancellation, so the caller's busy indicator never stays
        // stuck on.
        busy.value = false
    }
}
