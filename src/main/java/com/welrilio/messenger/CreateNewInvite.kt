/*
 * Creates an invite through the invite client, forwarding the eventNames flag unchanged.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.CreatedInvite

internal suspend fun MainActivity.createNewInvite(eventNames: Boolean): CreatedInvite =
    inviteClient.create(eventNames)
