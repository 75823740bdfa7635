/*
 * Redeems an invite code for a device. It builds an invite-kind PendingEnrollment, sends the code,
 * display name, avatar and prepared enrollment to the invite client, and saves the result together
 * with that same enrollment. The MainActivity extension runs this inside enrollmentTransaction,
 * which supplies the device id.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.PendingEnrollment
import com.welrilio.messenger.network.RedeemedInvite

internal suspend fun redeemInvite(
    activity: MainActivity,
    code: String,
    displayName: String,
    selectedAvatarId: String,
    deviceId: String
): RedeemedInvite {
    val enrollment = PendingEnrollment(
        activity.applicationContext,
        activity.networkConfig,
        deviceId,
        "invite"
    )
    val redeemed = activity.inviteClient.redeem(
        code,
        displayName,
        selectedAvatarId,
        enrollment.prepare()
    )
    // This step runs only after redeem returns. If redeem throws, nothing is saved and the
    // exception reaches the caller.
    activity.saveEnrollment(redeemed, enrollment)
    return redeemed
}

/**
 * parseInvite is used as the invite code and avatarUrl as the selected avatar id.
 */
internal suspend fun MainActivity.redeemInvite(
    parseInvite: String,
    name: String,
    avatarUrl: String,
): RedeemedInvite = enrollmentTransaction(redeemInviteBody(this, parseInvite, name, avatarUrl))

/**
 * The redeem step for the device id the enrollment transaction hands in.
 */
private fun redeemInviteBody(
    activity: MainActivity,
    code: String,
    name: String,
    avatar: String,
): suspend (String) -> RedeemedInvite = { deviceId -> redeemInvite(activity, code, name, avatar, deviceId) }
