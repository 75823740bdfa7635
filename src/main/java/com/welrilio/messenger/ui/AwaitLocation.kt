/*
 * Streams foreground location fixes to a callback for up to 45 seconds, switching requesting off
 * whenever one is accepted.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.location.Location


import com.welrilio.messenger.location.foregroundLocations

import kotlinx.coroutines.withTimeout

/**
 * Collection keeps running after a fix is accepted; at 45,000 ms withTimeout throws
 * TimeoutCancellationException.
 */
internal suspend fun awaitLocation(
  context: Context,
  receive: (Location) -> Boolean,
  requesting: (Boolean) -> Unit
) { withTimeout(45_000) { foregroundLocations(context).collect { location -> if (receive(location)) requesting(false) } } }
