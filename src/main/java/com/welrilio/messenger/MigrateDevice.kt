/*
 * Exchanges a migration code for a device credential, then saves it under the current identity and
 * clears the pending enrollment.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.DeviceCredential
import com.welrilio.messenger.network.PendingEnrollment

internal suspend fun MainActivity.migrateDevice(
    deviceId: String,
    code: String,
): DeviceCredential {
    val enrollment = PendingEnrollment(applicationContext, networkConfig, deviceId, "migration")
    val credential = migrationClient.migrate(
        code,
        enrollment.prepare(),
    )
    PendingEnrollment.withCurrentIdentity(deviceIdentity, deviceId) {
        credentialStore.save(credential)
        // check throws if the saved secret does not read back, so clear is skipped and the
        // enrollment kept.
        check(credentialStore.load(deviceId)?.secret == credential.secret)
        enrollment.clear()
    }
    return credential
}
