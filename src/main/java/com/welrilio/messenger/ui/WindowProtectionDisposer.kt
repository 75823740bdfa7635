/*
 * On disposal this closes the given protection; a null protection makes dispose do nothing and
 * return Unit.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult

import com.welrilio.messenger.touch.TouchWindowProtection

internal class WindowProtectionDisposer(private val protection: TouchWindowProtection?) :
  DisposableEffectResult {
  override fun dispose() = protection?.close() ?: Unit
}
