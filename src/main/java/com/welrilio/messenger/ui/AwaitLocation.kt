package com.welrilio.messenger.ui

import android.content.Context
import android.location.Location

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.welrilio.messenger.location.foregroundLocations

import kotlinx.coroutines.withTimeout

/**
 * Uses the current callback for each fix. A true result clears requesting, but collecting
 * continues until the 45-second timeout throws.
 */
private suspend fun awaitLocation(
  context: Context,
  receive: State<(Location) -> Boolean>,
  requesting: MutableState<Boolean>
) { withTimeout(45_000) { foregroundLocations(context).collect { location -> if (receive.value.invoke(location)) requesting.value = false } } }
