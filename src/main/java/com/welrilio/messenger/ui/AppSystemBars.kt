/*
 * Registers a dark flag and optional background colour for the system bars of the window hosting
 * this view, through BarOwners keyed by window and a per-call-site owner token. The entry is put
 * on entering composition and again after each recomposition, BarOwners is asked to refresh the
 * window whenever it regains focus, and the entry is removed on dispose.
 */
package com.welrilio.messenger.ui

import android.app.Activity
import android.content.ContextWrapper
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun AppSystemBars(
    dark: Boolean = AppAppearance.tokens.dark,
    background: Color? = null
) {
    val view = LocalView.current
    // Prefer the enclosing dialog's window, otherwise fall back to the hosting activity's window.
    val window = remember(view) {
        // If neither a dialog nor an activity window is found, the function returns without
        // registering anything.
        generateSequence(view.parent) { it.parent }
            .filterIsInstance<DialogWindowProvider>()
            .firstOrNull()
            ?.window
            ?: generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
                .filterIsInstance<Activity>()
                .firstOrNull()
                ?.window
    } ?: return
    // Identity token for this call site's entry in BarOwners.
    val owner = remember { Any() }
    // Lets the effect read current values without restarting when dark or background change; null
    // background stays null.
    val latest = rememberUpdatedState(BarAppearance(dark, background?.toArgb()))

    DisposableEffect(view, window, owner) {
        BarOwners.put(window, owner, latest.value)
        val observer = view.viewTreeObserver
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { focused ->
            if (focused) BarOwners.refresh(window)
        }
        observer.addOnWindowFocusChangeListener(listener)
        onDispose {
            // The captured observer can be dead after detach, and removing from a dead observer
            // throws.
            if (observer.isAlive) observer.removeOnWindowFocusChangeListener(listener)
            BarOwners.remove(window, owner)
        }
    }

    // Runs after every successful recomposition, pushing changed values the keyed effect above
    // ignores.
    SideEffect {
        BarOwners.put(window, owner, latest.value)
    }
}
