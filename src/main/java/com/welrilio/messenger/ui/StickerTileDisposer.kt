/*
 * When the effect is disposed, runs the close callback that closeDelegate holds at that moment.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class StickerTileDisposer constructor(private val closeDelegate: State<() -> Unit>) : DisposableEffectResult { override fun dispose() { closeDelegate.value.invoke() } }
