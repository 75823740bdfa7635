/*
 * Maps each VkTrack to its key string.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.VkTrack

internal object TrackKeySelector : (VkTrack) -> String {
    override fun invoke(track: VkTrack): String = track.key
}
