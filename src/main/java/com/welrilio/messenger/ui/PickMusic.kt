/*
 * Imports a picked audio file as a music attachment and puts it into the selection, reports any
 * failure through the error state and always clears the busy flag.
 */
package com.welrilio.messenger.ui

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicImportException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun pickMusic(
    scope: CoroutineScope,
    viewModel: ChatViewModel,
    uri: Uri,
    chat: String,
    listen: Boolean,
    selected: MutableState<Music?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The import runs non-cancellably; if the scope is no longer active afterwards, the result is discarded.
        val music = withContext(NonCancellable) {
            prepareSelectedMusic(viewModel, uri, chat, listen)
        }
        if (scope.isActive) {
            // Discards any earlier selection's attachment, so only the newest one stays prepared.
            selected.value?.let(viewModel::discardAttachment)
            selected.value = music
        } else {
            // The scope ended during the import, so the new attachment is dropped and never
            // stored.
            viewModel.discardAttachment(music)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation isn't shown to the user as an import error.
        throw e
    } catch (e: Exception) {
        // A MusicImportException carries its own message, and any other failure gets the generic
        // localized text.
        error.value = if (e is MusicImportException) e.message
        else uiText(R.string.copy_1874a8581fb2, "Не удалось открыть аудиофайл. Попробуй выбрать другой.")
    } finally {
        busy.value = false
    }
}
