package com.welrilio.messenger.media

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun MusicPlaybackService.playSelection(
    selected: MusicSelection,
    forcePlay: Boolean,
    startPositionMs: Int,
    downloadedOnly: Boolean
) {
    try {
        val music = selected.music ?: throw IllegalArgumentException("Required value was null.")
        // Waiting for the file is capped at 3 minutes (180,000 ms), after which the "still
        // loading" message is shown.
        withTimeout(3 * 60_000L) {
            playSelectionDownload(downloadedOnly, music)
        }
        // The wait can outlast an account switch or a change of track, and then nothing is loaded.
        if (!accountCurrent() || item?.key != selected.key) return
        // When forcePlay is set and playback is already running, the player is left alone;
        // otherwise the track loads paused at startPositionMs.
        if (!forcePlay || !local.state.playing)
            local.toggle(music, play = false, playFromMs = startPositionMs)
        setWaitingState(null)
    } catch (_: TimeoutCancellationException) {
        setWaitingState(
            VoicePlaybackState(
                durationMs = selected.durationMs,
                error = uiText(
                    R.string.music_file_wait,
                    "Файл ещё загружается. Попробуй включить его чуть позже"
                )
            )
        )
    } catch (error: CancellationException) {
        // The timeout is caught above because it is itself a CancellationException; any other
        // cancellation must propagate.
        throw error
    } catch (_: Exception) {
        setWaitingState(
            VoicePlaybackState(
                durationMs = selected.durationMs,
                error = if (downloadedOnly) uiText(
                    R.string.music_download_missing,
                    "Кассета не загружена или её копия удалена"
                ) else uiText(
                    R.string.music_file_unavailable,
                    "Аудиофайл недоступен или его копия удалена"
                )
            )
        )
    }
}

private suspend fun MusicPlaybackService.playSelectionDownload(
    downloadedOnly: Boolean,
    music: Music
) {
    val local = withContext(Dispatchers.IO) {
        if (!savedMusicAvailable(music)) false else downloadedOnly || true
    }
    if (downloadedOnly && !local) throw IllegalStateException("Downloaded music is missing")
    if (local) return
    if (requestMaterialDownload(this, owner, music as ProtectedAttachment)) return
    // Poll every 500 ms until the file becomes playable.
    while (true) {
        // Throws IllegalStateException once the account changes, which ends the poll with the
        // "unavailable" error.
        check(accountCurrent())
        if (withContext(Dispatchers.IO) { tryPlayReady(music) }) return
        delay(500)
    }
}
