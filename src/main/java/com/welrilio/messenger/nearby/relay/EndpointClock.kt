/*
 * Supplies a clock function that reads elapsed time since boot.
 */
package com.welrilio.messenger.nearby.relay

import android.os.SystemClock

internal val endpointClock: () -> Long = { SystemClock.elapsedRealtime() }
