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
