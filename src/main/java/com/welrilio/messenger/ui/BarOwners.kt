/*
 * Keeps, for each window, the bar appearance each owner asked for, and applies the latest owner's
 * request. Windows are held weakly. Owners stay in insertion order, so removing the latest owner
 * falls back to the one before it.
 */
package com.welrilio.messenger.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import java.util.WeakHashMap

internal object BarOwners {
    private val windows = WeakHashMap<Window, LinkedHashMap<Any, BarAppearance>>()

    fun put(window: Window, owner: Any, appearance: BarAppearance) {
        // Putting an existing owner again updates its appearance but keeps its original place, so
        // it does not become the latest.
        windows.getOrPut(window) { linkedMapOf() }[owner] = appearance
        refresh(window)
    }

    fun remove(window: Window, owner: Any) {
        windows[window]?.remove(owner)
        // When the last owner leaves, the entry is dropped without a refresh, so the bars keep the
        // look last applied.
        if (windows[window].isNullOrEmpty()) {
            windows.remove(window)
        } else {
            refresh(window)
        }
    }

    fun refresh(window: Window) {
        val appearance = windows[window]?.values?.lastOrNull() ?: return
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        // Draw edge-to-edge with fully transparent bars and no system contrast scrims.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarDividerColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // The background comes from the latest owner that set one, which may be earlier than the
        // owner that decides icon tone.
        windows[window]?.values?.lastOrNull { it.background != null }?.background?.let { color ->
            window.setBackgroundDrawable(ColorDrawable(color))
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = !appearance.dark
        controller.isAppearanceLightNavigationBars = !appearance.dark
    }
}
