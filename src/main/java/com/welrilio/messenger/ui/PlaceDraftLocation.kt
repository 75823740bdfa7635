/*
 * Waits for a fresh, accurate device fix and applies it as the place draft's chosen point, writing
 * into Compose state objects that the caller owns. The caller passes a selection token. The fix is
 * applied only if the selection counter still equals that token, meaning no other selection
 * happened in between. chooseLocation is the shared step that applies any point: it increments the
 * counter, stores the point and its label, and can recenter the map.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.MapPoint
import com.welrilio.messenger.location.PlaceMapView
import com.welrilio.messenger.location.foregroundLocations
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

internal suspend fun locateCurrentPosition(
    token: Int?,
    context: Context,
    selection: MutableIntState,
    lat: MutableState<Double?>,
    lon: MutableState<Double?>,
    label: MutableState<String>,
    error: MutableState<String>,
    locationRequest: MutableState<Int>,
    locating: MutableState<Boolean>,
    centerLat: MutableDoubleState,
    centerLon: MutableDoubleState,
    zoom: MutableDoubleState,
    map: MutableState<PlaceMapView?>,
) {
    // After 30 s with no qualifying fix, withTimeout throws TimeoutCancellationException and
    // nothing below runs; first stops collecting the location flow as soon as one candidate
    // passes.
    val location = withTimeout(30_000) {
        // First fix accurate to 100 m and no older than 15 s.
        foregroundLocations(context).first { candidate ->
            val ageMillis = (SystemClock.elapsedRealtimeNanos() - candidate.elapsedRealtimeNanos) / 1_000_000
            // Age is measured on the monotonic clock in ms. For example, a fix taken 20 000 000
            // 000 ns ago is 20 000 ms old and is skipped. A fix with 150 m accuracy, no accuracy,
            // or a negative age is skipped too.
            candidate.hasAccuracy() && candidate.accuracy <= 100f && ageMillis in 0..15_000
        }
    }
    // A null token never applies a fix. A mismatch means another selection raised the counter
    // after the token was read, so this stale fix is dropped.
    if (token != null && token == readSelection(selection)) {
        chooseLocation(selection, lat, lon, label, error, locationRequest, locating, centerLat, centerLon, zoom, map, MapPoint(location.latitude, location.longitude), uiText(R.string.copy_a6e83bbdbad4, "Моё место"), true)
    }
    setLocating(locating, false)
}

private fun readSelection(state: MutableIntState): Int = state.intValue
private fun setLocating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Applies a chosen point the way every selection does: bumps the selection, stores the point and
 * its label, clears the error and stops locating, and with centerOnMap moves the camera to
 * zoom 16.
 */
private fun chooseLocation(
    selection: MutableIntState,
    lat: MutableState<Double?>,
    lon: MutableState<Double?>,
    label: MutableState<String>,
    error: MutableState<String>,
    locationRequest: MutableState<Int>,
    locating: MutableState<Boolean>,
    centerLat: MutableDoubleState,
    centerLon: MutableDoubleState,
    zoom: MutableDoubleState,
    map: MutableState<PlaceMapView?>,
    point: MapPoint,
    pointLabel: String,
    centerOnMap: Boolean,
) {
    // This increment is what makes any pending locate token stale.
    selection.intValue += 1
    lat.value = point.latitude
    lon.value = point.longitude
    label.value = pointLabel
    error.value = ""
    locating.value = false
    if (centerOnMap) {
        centerLat.doubleValue = point.latitude
        centerLon.doubleValue = point.longitude
        zoom.doubleValue = 16.0
        // The camera state is updated even when no map view is attached; the view is moved only if
        // one exists.
        map.value?.viewport(centerLat.doubleValue, centerLon.doubleValue, zoom.doubleValue)
    }
}
