/*
 * Effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PhotoViewerDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
