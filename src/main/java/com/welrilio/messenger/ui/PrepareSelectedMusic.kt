/*
 * Passes music preparation for the given chat and listen flag straight to the view model's
 * prepareMusic.
 */
package com.welrilio.messenger.ui

import android.net.Uri

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.media.Music

internal suspend fun prepareSelectedMusic(
    model: ChatViewModel,
    uri: Uri,
    chat: String,
    listen: Boolean,
): Music = model.prepareMusic(uri, chat, listen)
