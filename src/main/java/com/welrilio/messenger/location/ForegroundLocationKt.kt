/*
 * Streams device locations as a Flow while it is being collected, listening to GPS and network
 * providers at the same time. Updates are requested every second with no minimum distance and are
 * delivered on the main looper.
 */
package com.welrilio.messenger.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun foregroundLocations(context: Context): Flow<Location> = callbackFlow {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = object : LocationListener {
        // trySend does not suspend, so a fix is dropped if the channel buffer is full.
        override fun onLocationChanged(location: Location) { trySend(location) }

        @Deprecated("Android callback")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    try {
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
        // If neither provider is enabled, collection fails with an IllegalStateException carrying
        // the localized message.
        check(providers.isNotEmpty()) { uiText(R.string.copy_c1952768fbdc, "Включи геолокацию на телефоне") }
        providers.forEach {
            manager.requestLocationUpdates(it, 1_000, 0f, listener, Looper.getMainLooper())
        }
        awaitClose { manager.removeUpdates(listener) }
    } finally {
        // This also unregisters when a request throws partway, for example a SecurityException
        // after the first provider was already registered.
        manager.removeUpdates(listener)
    }
}
