/*
 * Atomically writes a one-byte opening marker on the IO dispatcher, then reports success and tries
 * to disable the place reminder; errors go to the error callback, and saving always ends false.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.util.AtomicFile


import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.location.PlaceReminders
import com.welrilio.messenger.network.DeviceIdentity

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePlaceBubble(
  context: Context,
  owner: String,
  marker: File,
  opened: (Boolean) -> Unit,
  place: PlaceMessage,
  error: (String) -> Unit,
  saving: (Boolean) -> Unit
) {
  try {
    withContext(Dispatchers.IO) {
      // Only the owning device may record the opening marker.
      check(DeviceIdentity(context).id == owner)
      // Creates missing parent directories; a failed mkdirs throws and ends in the error callback.
      checkNotNull(marker.parentFile).apply { if (!isDirectory) check(mkdirs()) }
      val atomic = AtomicFile(marker)
      val stream = atomic.startWrite()
      try {
        stream.write(byteArrayOf(1))
        atomic.finishWrite(stream)
      } catch (e: Exception) {
        // failWrite discards the partial write, so any previous marker file stays intact.
        atomic.failWrite(stream)
        throw e
      }
    }
    opened(true)
    // Disabling the reminder is best effort; its failure is ignored.
    runCatching { PlaceReminders.disable(context, place.id) }
  } catch (exception: CancellationException) {
    // Rethrown so that coroutine cancellation is not reported as a save error.
    throw exception
  } catch (_: Exception) {
    error(uiText(R.string.copy_60cec77bb4b5, "Не получилось сохранить открытие. Попробуй ещё раз."))
  } finally {
    // Runs on success, failure and cancellation alike.
    saving(false)
  }
}
