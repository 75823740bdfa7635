/*
 * Saves the equalizer store when a DisposableEffect that returns this result is disposed.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import com.welrilio.messenger.media.MusicEqualizerStore

class PersistOnDispose(private val store: MusicEqualizerStore) : DisposableEffectResult {
    override fun dispose() = store.persist()
}
