/*
 * Cleanup result for a Compose DisposableEffect that detaches the lifecycle observer and closes
 * the video-note playback once the effect leaves composition.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.welrilio.messenger.media.VideoNotePlayback

class VideoNoteDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playback: VideoNotePlayback
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first means no further lifecycle event reaches the observer once playback is
        // closed.
        lifecycle.removeObserver(observer)
        playback.close()
    }
}
