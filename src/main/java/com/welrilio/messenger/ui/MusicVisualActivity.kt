/*
 * Reports whether music visuals may run by combining three signals into one Boolean during
 * composition. Lifecycle state and screen interactivity live in remembered Compose state, so
 * writes from the lifecycle observer or the screen on/off receiver trigger recomposition, while
 * view visibility is read directly on each call. A DisposableEffect owns the observer and the
 * receiver, registering both when it enters composition and removing both on dispose.
 */
package com.welrilio.messenger.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Whether music-driven visuals should run: the lifecycle is resumed, the screen is interactive and the view is shown. */
@Composable
fun musicVisualsActive(): Boolean {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A null PowerManager makes every interactivity check below read false through the `== true`
    // comparison.
    val powerManager = remember(appContext) { appContext.getSystemService(PowerManager::class.java) }
    val resumed = remember(lifecycle) { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    val interactive = remember(powerManager) {
        mutableStateOf(powerManager?.isInteractive == true)
    }
    // Changing either key disposes the old observer and receiver before new ones are registered.
    DisposableEffect(lifecycle, powerManager) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            interactive.value = powerManager?.isInteractive == true
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // The intent's action is ignored, and PowerManager is queried directly instead.
                interactive.value = powerManager?.isInteractive == true
            }
        }
        lifecycle.addObserver(observer)
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose {
            lifecycle.removeObserver(observer)
            appContext.unregisterReceiver(receiver)
        }
    }
    // isShown is not Compose state, so a visibility change alone does not cause recomposition.
    return resumed.value && interactive.value && LocalView.current.isShown
}
