/*
 * Runs recovery of pending enrollments inside the activity's enrollment transaction, but only when
 * networking is enabled and ShumRecoveryController reports nothing pending for the application
 * context.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.ShumRecoveryController
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun enrollIfNeeded(activity: MainActivity) {
    // An IllegalStateException thrown here, other than cancellation, is swallowed.
    try {
        if (!activity.networkConfig.isEnabled) return
        if (ShumRecoveryController.hasPending(activity.applicationContext)) return
        activity.enrollmentTransaction { deviceId ->
            enrollPending(activity, deviceId)
        }
    } catch (e: CancellationException) {
        // This branch must stay before the IllegalStateException one: CancellationException is a
        // subclass of it and would otherwise be swallowed, so the coroutine would not stop.
        throw e
    } catch (e: IllegalStateException) {
    }
}
