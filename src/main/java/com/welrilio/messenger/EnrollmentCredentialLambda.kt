package com.welrilio.messenger

import com.welrilio.messenger.network.DeviceCredential

class EnrollmentCredentialLambda(private val activity: MainActivity) {
    /**
     * Runs the token's enrollment action inside the activity's enrollment transaction.
     */
    suspend fun invoke(enrollmentToken: String): DeviceCredential =
        activity.enrollmentTransaction(enrollmentAction(activity, enrollmentToken))
}

/**
 * The account move for the device id the enrollment transaction hands in.
 */
private fun enrollmentAction(activity: MainActivity, code: String): suspend (String) -> DeviceCredential =
    { deviceId -> activity.migrateDevice(deviceId, code) }
