/*
 * Checks whether a playable audio file exists in the media storage keyed by this device's
 * identity.
 */
package com.welrilio.messenger.ui

import android.content.Context

import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PlayableAudio
import com.welrilio.messenger.network.DeviceIdentity

suspend fun voicePresent(context: Context, voice: PlayableAudio): Boolean =
    PhotoFiles(context, DeviceIdentity(context).id).exists(voice)
