/*
 * Tries recovery of the invite kind and then the migration kind for one device id. Each kind is
 * independent, and a result is saved only for the current device.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.PendingEnrollment

internal fun enrollPending(
    activity: MainActivity,
    deviceId: String
) = listOf("invite", "migration").forEach { kind ->
    val enrollment = PendingEnrollment(
        activity.applicationContext,
        activity.networkConfig,
        deviceId,
        kind
    )
    try {
        // The stored credential is used as a fallback only while the activation store reports not
        // activated. Otherwise a missing candidate gives recover a null.
        val stored = enrollment.candidate()
            ?: if (!activity.activationStore.isActivated) activity.credentialStore.load(deviceId) else null
        val result = enrollment.recover(stored) ?: return@forEach
        // The id is checked again because the device identity may no longer match the id this call
        // was given.
        if (activity.deviceIdentity.id == deviceId) activity.saveEnrollment(result, enrollment)
    } catch (e: Exception) {
        // A failed recovery of one kind does not stop the others
    }
}
