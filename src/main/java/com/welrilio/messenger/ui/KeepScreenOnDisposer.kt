/*
 * When the effect is disposed, this clears FLAG_KEEP_SCREEN_ON from the window; a null window
 * makes it do nothing.
 */
package com.welrilio.messenger.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposer(private val window: Window?) : DisposableEffectResult {
  override fun dispose() = window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) ?: Unit
}
