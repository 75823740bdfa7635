/*
 * Reports whether a video note's media file exists locally, checked through PhotoFiles.
 */
package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.VideoNote

internal fun videoNoteFileExists(context: Context, video: VideoNote): Boolean {
    return PhotoFiles(context).exists(video)
}
