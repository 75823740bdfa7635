/*
 * Closes the given disintegration when its Compose disposable effect is disposed.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult

internal class MessageDisintegrationDisposer(
    private val disintegration: MessageDisintegration,
) : DisposableEffectResult {
    override fun dispose() = disintegration.close()
}
