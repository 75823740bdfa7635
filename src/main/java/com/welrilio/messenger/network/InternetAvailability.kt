package com.welrilio.messenger.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.work.NetworkType

/** True when these capabilities include Internet access. */
fun NetworkCapabilities.canAttemptInternet(): Boolean =
    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

/** Whether the active network can attempt Internet access. */
fun Context.hasInternetRoute(): Boolean {
    val connectivityManager = getSystemService(ConnectivityManager::class.java)!!
    // No active network, or no capabilities for it, means no route.
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    return connectivityManager.getNetworkCapabilities(activeNetwork)
        ?.canAttemptInternet() == true
}

/**
 * WorkManager constraint: an unvalidated route runs without a network constraint,
 * otherwise a connected network is required.
 */
fun syncNetworkRequirement(capabilities: NetworkCapabilities?): NetworkType {
    // Null capabilities count as neither routed nor validated, giving CONNECTED.
    val hasRoute = capabilities?.canAttemptInternet() == true
    val validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    return syncNetworkRequirement(hasRoute, validated)
}

/**
 * Only a routed but unvalidated network lifts the constraint; validated or routeless ones require
 * CONNECTED.
 */
fun syncNetworkRequirement(hasRoute: Boolean, validated: Boolean): NetworkType =
    if (hasRoute && !validated) NetworkType.NOT_REQUIRED else NetworkType.CONNECTED
