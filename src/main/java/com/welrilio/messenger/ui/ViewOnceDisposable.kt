/*
 * Undoes the view-once viewer's effect setup: it detaches the lifecycle observer, drops any shown
 * bitmap from state and recycles it.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Cleans up memory when the viewer leaves the screen.
private class ViewOnceDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val opened: MutableState<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        discardOpened(opened)
    }
}

private fun discardOpened(opened: MutableState<Bitmap?>) {
    val visible = opened.value
    // The state is cleared before recycling so its readers stop seeing the bitmap first, and the
    // isRecycled check skips a bitmap that was already freed.
    opened.value = null
    if (visible != null && !visible.isRecycled) visible.recycle()
}
