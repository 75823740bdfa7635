/*
 * Searches tracks with a VkWebMusicApi for the fixed query "music", always supplying the given
 * session.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.media.VkWebMusicApi
import com.welrilio.messenger.media.VkWebSession

suspend fun searchVkTracks(
    session: VkWebSession,
): List<VkTrack> =
    VkWebMusicApi({ session }).search("music")
