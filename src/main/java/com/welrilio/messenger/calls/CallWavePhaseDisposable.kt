package com.welrilio.messenger.calls

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the wave phase's lifecycle observer when the effect leaves composition. */
class CallWavePhaseDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Only the same observer instance that was added is removed.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
