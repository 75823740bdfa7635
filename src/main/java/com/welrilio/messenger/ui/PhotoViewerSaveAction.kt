/*
 * Exports a photo to the gallery while raising a saving flag, then records a success or failure
 * message in a status state. savePhotoToGallery wraps the action with throwaway states so it can
 * return the message directly.
 */
package com.welrilio.messenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.exportPhoto

import java.util.concurrent.CancellationException

internal class PhotoViewerSaveAction(
    private val context: Context,
    private val photo: Photo,
    private val saving: MutableState<Boolean>,
    private val saveStatus: MutableState<String?>
) {
    suspend operator fun invoke() {
        saving.value = true
        // Cancellation is rethrown below so it is not reported as a failed save; any other
        // exception yields the failure message.
        try { exportPhoto(context, photo); saveStatus.value = uiText(R.string.copy_5472fec150d1, "Сохранено в галерею") }
        catch (cancelled: CancellationException) { throw cancelled }
        catch (_: Exception) {
            saveStatus.value = uiText(R.string.copy_721ce2cd6ba8, "Не удалось сохранить фото. Проверь свободное место и разрешение.")
        }
        finally {
            // Clears the flag on every exit, including cancellation.
            saving.value = false
        }
    }
}

/** Saves [photo] to the gallery and returns the message to show about it. */
internal suspend fun savePhotoToGallery(context: Context, photo: Photo): String? {
    val status = mutableStateOf<String?>(null)
    // The saving flag here is a fresh state that no one observes; a cancelled save throws past the
    // return.
    PhotoViewerSaveAction(context, photo, mutableStateOf(false), status)()
    return status.value
}
