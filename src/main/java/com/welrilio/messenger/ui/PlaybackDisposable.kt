/*
 * Compose disposal result that, when its effect leaves composition, detaches a lifecycle observer
 * and then closes the given voice playback.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.welrilio.messenger.media.VoicePlayback

class PlaybackDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playback: VoicePlayback,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no lifecycle event reaches the playback once it is
        // closed.
        lifecycle.removeObserver(observer)
        playback.close()
    }
}
