/*
 * Compose disposal result that detaches a lifecycle observer when its effect leaves composition.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * After removal the observer gets no more lifecycle events.
     */
    override fun dispose() { lifecycle.removeObserver(observer) }
}
