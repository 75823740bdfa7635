/*
 * Adapts the equalizer store into a Boolean callback that forwards to enable.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicEqualizerStore

internal class EnableStoreFunction(private val store: MusicEqualizerStore) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = store.enable(enabled)
}
