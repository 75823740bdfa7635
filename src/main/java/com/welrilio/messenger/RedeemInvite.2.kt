package com.welrilio.messenger

import com.welrilio.messenger.network.RedeemedInvite

/**
 * Runs the redeem body inside enrollmentTransaction and returns its RedeemedInvite.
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
