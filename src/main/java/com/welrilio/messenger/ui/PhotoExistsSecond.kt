/*
 * Asks PhotoFiles, while suspended, whether the given photo's file exists.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles

private suspend fun photoExistsSecond(files: PhotoFiles, photo: Photo): Boolean =
    files.exists(photo)
