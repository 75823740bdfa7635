/*
 * Returns the current wall-clock time in milliseconds as Compose state, so callers recompose when
 * it changes. A broadcast receiver refreshes the value when the system time, time zone or date
 * changes. A loop tied to the lifecycle also refreshes it while the lifecycle is at least STARTED.
 * The loop sleeps at most a minute, or less so that it wakes right at an optional future deadline.
 */
package com.welrilio.messenger.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun rememberWallClock(deadline: Long? = null): Long {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }

    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                nowMs.longValue = System.currentTimeMillis()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregistering when the effect is disposed, including when the context changes, keeps the
        // receiver from outliving the composition.
        onDispose { context.unregisterReceiver(receiver) }
    }

    // Keying on deadline restarts the loop, so a new deadline takes effect at once rather than
    // after the current sleep.
    LaunchedEffect(lifecycleOwner.lifecycle, deadline) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                nowMs.longValue = System.currentTimeMillis()
                // Example: now 1_000 and deadline 31_000 give a 30_000 ms sleep, and a past or
                // null deadline gives 60_000.
                val delayMillis = deadline
                    ?.takeIf { it > nowMs.longValue }
                    ?.let { minOf(60_000L, it - nowMs.longValue) }
                    ?: 60_000L
                delay(delayMillis)
            }
        }
    }

    return nowMs.longValue
}
