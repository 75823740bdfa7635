package com.welrilio.messenger.location

/** A point on the map in degrees. */
data class MapPoint(val latitude: Double, val longitude: Double)
