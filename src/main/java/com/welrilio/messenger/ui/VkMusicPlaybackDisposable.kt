/*
 * Cleanup for a DisposableEffect: it removes the observer from the owner's lifecycle first, then
 * closes playback, so the observer is detached before the player closes.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.welrilio.messenger.media.VkMusicPlayback

internal class VkMusicPlaybackDisposable(private val lifecycle: LifecycleOwner, private val observer: LifecycleEventObserver, private val playback: VkMusicPlayback) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        playback.close()
    }
}
