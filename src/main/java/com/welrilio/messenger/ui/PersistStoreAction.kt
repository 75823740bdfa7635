/*
 * Adapts equalizer persistence into a no-argument callback for handlers.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicEqualizerStore

internal class PersistStoreAction(private val store: MusicEqualizerStore) : () -> Unit {
    override fun invoke() = store.persist()
}
