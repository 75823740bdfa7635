package com.welrilio.messenger

import com.welrilio.messenger.network.ShumRecoveryController

internal suspend fun enrollIfNeeded(activity: MainActivity) {
    // An IllegalStateException thrown here is swallowed.
    try {
        if (!activity.networkConfig.isEnabled) return
        // While a recovery is pending, enrollment is not attempted.
        if (ShumRecoveryController.hasPending(activity.applicationContext)) return
        activity.enrollmentTransaction { deviceId ->
            enrollPending(activity, deviceId)
        }
    } catch (e: IllegalStateException) {
    }
}
