/*
 * Classifies a photo's file with one code, and because consumed is checked first, it wins over
 * exists.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles

// 2 = consumed, 1 = available, 0 = missing
internal suspend fun viewOnceFileState(files: PhotoFiles, photo: Photo): Int {
    return when {
        files.consumed(photo) -> 2
        files.exists(photo) -> 1
        else -> 0
    }
}
