/*
 * Cleanup result for a DisposableEffect; it detaches the lifecycle observer before closing the
 * playback, so no later lifecycle event reaches a closed player.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.welrilio.messenger.media.VideoNotePlayback

private class VideoClipBubbleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playback: VideoNotePlayback,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        playback.close()
    }
}
