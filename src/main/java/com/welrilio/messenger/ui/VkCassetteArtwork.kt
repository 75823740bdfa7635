/*
 * Gives a Compose state with a VK cover bitmap for one track. It starts from the cached bitmap,
 * then reloads whenever the published cover URL for that track's key changes.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.welrilio.messenger.media.VkCoverCache
import com.welrilio.messenger.media.VkCoverHints
import com.welrilio.messenger.media.vkCoverTrackKey
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Reactive VK cover bitmap for a cassette label. Starts from the cached bitmap and reloads
 * whenever the cover URL hint for the track changes.
 */
@Composable
fun rememberVkCassetteArtwork(trackKey: String): State<Bitmap?> {
    val context = LocalContext.current.applicationContext
    // remember keeps the same id across recompositions and reads it again only if the context
    // changes.
    val userId = remember(context) { DeviceIdentity(context).id }
    val key = vkCoverTrackKey(trackKey)

    // Each user and key pair gets its own group, so a change to either reads the cache again for
    // the new start value.
    return key(userId, key) {
        val cached = if (key != null) VkCoverCache.cached(userId, key) else null
        produceState<Bitmap?>(initialValue = cached, userId, key) {
            // Without a key the state stays null.
            if (key == null) return@produceState
            // distinctUntilChanged skips updates to other tracks' URLs, so load runs only when
            // this key's URL changes.
            VkCoverHints.urls
                .map { it[key] }
                .distinctUntilChanged()
                .collect { url ->
                    value = VkCoverCache.load(context, userId, key, url)
                }
        }
    }
}
