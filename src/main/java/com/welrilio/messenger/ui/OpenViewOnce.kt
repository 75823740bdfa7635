/*
 * Loads a view-once photo through PhotoFiles and reports progress, result and failure through
 * three Compose states. The busy flag goes up before the load and is cleared in the finally block,
 * whether the load succeeds, fails or is cancelled.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles
import java.util.concurrent.CancellationException

// Opens the one-time photo and keeps the bitmap only while the screen is started.
private suspend fun openViewOnce(
    files: PhotoFiles,
    photo: Photo,
    lifecycle: Lifecycle,
    busy: MutableState<Boolean>,
    opened: MutableState<Bitmap?>,
    failed: MutableState<Boolean>
) {
    setBusy(busy, true)
    try {
        val bitmap = files.openOnce(photo)
        // If the load finishes after the screen has stopped, the bitmap is freed at once.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            setOpened(opened, bitmap)
        else
            bitmap?.recycle()
        setFailed(failed, false)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        setFailed(failed, true)
    } finally {
        setBusy(busy, false)
    }
}

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun setOpened(opened: MutableState<Bitmap?>, value: Bitmap?) { opened.value = value }

private fun setFailed(failed: MutableState<Boolean>, value: Boolean) { failed.value = value }
