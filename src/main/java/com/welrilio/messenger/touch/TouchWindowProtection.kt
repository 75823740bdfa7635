/*
 * Puts a window into fullscreen with the system bars hidden while this object is open, and puts
 * the earlier state back on close. The field initializers capture the fullscreen flag bit, the
 * bars behavior and each bar's visibility before init changes them. close only reads those
 * captured values, so it restores the state seen at construction and not any change made later.
 * Use it with use {} so close runs.
 */
package com.welrilio.messenger.touch

import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class TouchWindowProtection(private val window: Window) : AutoCloseable {
    private val flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
    /**
     * Keeps only the FLAG_FULLSCREEN bit. A value of 0 means it was off, so setFlags in close
     * clears it again.
     */
    private val oldFlags = window.attributes.flags and flags
    private val controller = WindowCompat.getInsetsController(window, window.decorView)
    private val behavior = controller.systemBarsBehavior
    private val insets = ViewCompat.getRootWindowInsets(window.decorView)
    /**
     * When no root insets are available, both bars count as visible, so close will show them.
     */
    private val statusVisible = insets?.isVisible(WindowInsetsCompat.Type.statusBars()) != false
    private val navigationVisible = insets?.isVisible(WindowInsetsCompat.Type.navigationBars()) != false

    init {
        window.addFlags(flags)
        // A swipe brings the bars back only for a moment, so the hidden state stays in place.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun close() {
        // With flags as the mask, setFlags changes only the fullscreen bit and leaves other window
        // flags alone.
        window.setFlags(oldFlags, flags)
        controller.systemBarsBehavior = behavior
        if (statusVisible) controller.show(WindowInsetsCompat.Type.statusBars()) else controller.hide(WindowInsetsCompat.Type.statusBars())
        if (navigationVisible) controller.show(WindowInsetsCompat.Type.navigationBars()) else controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
}
