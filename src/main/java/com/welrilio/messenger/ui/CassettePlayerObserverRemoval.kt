/*
 * Detaches the stored observer from its lifecycle when the Compose effect that returned this
 * result is disposed.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class CassettePlayerObserverRemoval(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose(): Unit = lifecycle.removeObserver(observer)
}
