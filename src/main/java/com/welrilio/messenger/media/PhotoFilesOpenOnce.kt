package com.welrilio.messenger.media

import android.graphics.Bitmap
import android.util.AtomicFile

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/* Marks the photo as spent and removes its file, so a view-once photo
   can be decoded only once. */
internal suspend fun PhotoFiles.openOnce(photo: Photo): Bitmap {
    require(photo.viewOnce)
    // The lock makes checking, decoding and marking one step, so concurrent opens cannot both
    // succeed.
    synchronized(PhotoFiles.fileState) {
        check(!consumed(photo)) {
            uiText(
                R.string.copy_8bb5963ab199,
                "Фото уже просмотрено"
            )
        }
        val bitmap = decode(photo, 2048)
        try {
            // The spent marker is written atomically before removal, so a failed removal still
            // leaves the photo consumed.
            val spent = AtomicFile(spentPath(photo))
            val marker = spent.startWrite()
            try {
                marker.write(byteArrayOf(1))
                spent.finishWrite(marker)
            } catch (e: Exception) {
                spent.failWrite(marker)
                throw e
            }
            remove(photo)
            return bitmap
        } catch (e: Exception) {
            bitmap.recycle()
            throw e
        }
    }
}
