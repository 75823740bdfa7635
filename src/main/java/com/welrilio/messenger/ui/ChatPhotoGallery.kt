/*
 * Shows a full-screen viewer for a chat photo and loads its previous and next photos from the
 * message database on the IO dispatcher. The chosen photo sits in remembered state, and the
 * previous and next callbacks replace it. A snapshot flow over that choice and the photo-file
 * updates reloads the neighbours, and collectLatest drops any load still running. An all-empty
 * result, which comes back when the owner check fails, closes the viewer.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.readGalleryPhotos
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.network.DeviceIdentity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

@Composable
fun ChatPhotoGallery(
    initial: Photo,
    preview: Bitmap?,
    bounds: androidx.compose.ui.geometry.Rect?,
    close: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val localOwnerId = remember { DeviceIdentity(context).id }
    val photoChanges by PhotoFiles.updates.collectAsStateWithLifecycle()
    val selected = remember(initial.id) { mutableStateOf(initial) }
    // Starts with null, meaning nothing loaded yet, and restarts when the context, owner or
    // initial photo changes.
    val state = produceState<PhotoNeighbours?>(null, context, localOwnerId, initial.id) {
        try {
            withContext(Dispatchers.IO) {
                // One database serves every reload and is closed by use when the producer ends.
                MessageDatabase(context, localOwnerId).use { database ->
                    snapshotFlow { selected.value to photoChanges }
                        .collectLatest { (photo, _) ->
                            val result = try {
                                // The owner is checked both before and after the read, so an owner
                                // change during the query gives an empty result instead of that
                                // read's photos.
                                if (!sameOwner(context, localOwnerId)) {
                                    PhotoNeighbours(null, null, null)
                                } else {
                                    val local = database.readGalleryPhotos(photo)
                                    if (!sameOwner(context, localOwnerId)) PhotoNeighbours(null, null, null)
                                    else PhotoNeighbours(local.current, local.previous, local.next)
                                }
                            } catch (error: CancellationException) {
                                // Rethrown so that a cancelled load is not reported as an error
                                // result.
                                throw error
                            } catch (error: Exception) {
                                // On a failed read the photo stays visible with no neighbours and
                                // the error flag set.
                                PhotoNeighbours(photo, null, null, error = true)
                            }
                            // Skips publishing if a newer selection cancelled this load while it
                            // ran.
                            currentCoroutineContext().ensureActive()
                            // Drop results for a photo that is no longer selected.
                            if (selected.value == photo) value = result
                        }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            value = PhotoNeighbours(selected.value, null, null, error = true)
        }
    }
    // A result counts only if it matches the current selection or is the empty close result;
    // otherwise the result is stale and null means still loading.
    val loaded = state.value?.takeIf { it.current == null || it.current?.id == selected.value.id }
    val finished = loaded != null && loaded.current == null
    if (finished) LaunchedEffect(Unit) { close() }
    else {
        val previous = when {
            loaded != null -> loaded.previous
            // Example: after stepping from A to its next photo B, the stale result still has
            // current A and next B, so A is offered as previous until B's neighbours arrive.
            state.value?.next == selected.value -> state.value?.current
            else -> null
        }
        val next = when {
            loaded != null -> loaded.next
            state.value?.previous == selected.value -> state.value?.current
            else -> null
        }
        val visibleCurrent = loaded?.current ?: selected.value
        // The preview bitmap and opening bounds belong only to the photo the viewer was opened
        // from.
        val sourceMatches = selected.value.id == initial.id
        SinglePhotoViewer(
            photo = visibleCurrent,
            previewBitmap = if (sourceMatches) preview else null,
            openingBounds = if (sourceMatches) bounds else null,
            position = uiText(R.string.copy_45c2f1fa658e, "Фото"),
            previous = previous?.let { photo -> { selected.value = photo } },
            next = next?.let { photo -> { selected.value = photo } },
            previousPhoto = previous,
            nextPhoto = next,
            navigationError = if (loaded?.error == true) uiText(R.string.copy_ad816ad68d70, "Не удалось открыть соседние фото. Закрой просмотр и попробуй ещё раз.") else null,
            navigationLoading = loaded == null,
            close = close,
        )
    }
}

/**
 * True only while the device identity is unchanged and the account is not logging out.
 */
private fun sameOwner(context: Context, localOwnerId: String): Boolean =
    DeviceIdentity(context).id == localOwnerId && !AccountStorage.loggingOut(context)
