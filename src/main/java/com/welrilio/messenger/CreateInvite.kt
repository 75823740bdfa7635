/*
 * Asks the invite client for a new invite, passing along the eventNames flag.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.CreatedInvite

internal suspend fun MainActivity.createInvite(eventNames: Boolean): CreatedInvite =
    inviteClient.create(eventNames)
