/*
 * Until cancelled, this writes the whole seconds since start, clamped at zero, into seconds once a
 * second, so 2500 ms elapsed gives 2; start must come from elapsedRealtime.
 */
package com.welrilio.messenger.ui

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState

import kotlinx.coroutines.delay

internal suspend fun tickSeconds(start: Long, seconds: MutableLongState) {
  while (true) {
    seconds.longValue = ((SystemClock.elapsedRealtime() - start).coerceAtLeast(0L)) / 1000L
    delay(1000L)
  }
}
