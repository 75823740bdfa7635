/*
 * Effect cleanup that makes the discovery session leave on dispose, passing the source of the
 * current background queue origin, or null when there is none.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult

import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicDiscoverySession
import com.welrilio.messenger.media.MusicSelection

private class SessionDisposable(
    private val session: MusicDiscoverySession<MusicSelection>,
) : DisposableEffectResult {
    override fun dispose() {
        session.leave(BackgroundMusic.queueOrigin?.source)
    }
}
