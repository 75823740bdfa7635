/*
 * Cleanup result for a DisposableEffect; it detaches the lifecycle observer first, then closes the
 * playback only when one exists, skipping the close for null.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.welrilio.messenger.media.VideoNotePlayback

private class VideoDraftDialogDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playback: VideoNotePlayback?,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        playback?.close()
    }
}
