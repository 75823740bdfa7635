/*
 * Looks up the social value stored under the clip's media-received key, in a MessageDatabase that
 * use closes once the lookup returns.
 */
package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.media.VideoClip
import kotlin.io.use

internal suspend fun storedMediaValue(
    context: Context,
    video: VideoClip,
): String? = MessageDatabase(context).use { database ->
    database.socialValue("media-received:${video.id}")
}
