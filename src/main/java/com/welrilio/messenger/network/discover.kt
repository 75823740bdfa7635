/*
 * Requests discovery for the session's authority relationship and parses the reply for one
 * conversation, comparing session snapshots taken around the request.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.FreshInitialPreparation

internal suspend fun BrowserFreshPreparationClient.Session.discover(
    conversation: String
): FreshInitialPreparation.Discovery {
    val before = snapshot()
    // The relationship value is interpolated unquoted, so its string form must itself be a JSON
    // value.
    val relationship = """{"relationship":${before.authority.relationship}}"""
    val bytes = request(
        HttpMessageTransport.FreshInitialOperation.DISCOVER,
        relationship
    )
    val after = snapshot()
    unchanged(before, after)
    return FreshInitialPreparation.discovery(bytes, conversation)
}
