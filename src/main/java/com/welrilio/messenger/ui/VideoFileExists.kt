/*
 * Asks a new PhotoFiles, built from the context on each call, whether the clip's file exists.
 */
package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.VideoClip

internal suspend fun videoFileExists(
    context: Context,
    video: VideoClip,
): Boolean = PhotoFiles(context).exists(video)
