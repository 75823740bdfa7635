/*
 * Suspends on the transport's awaitChanges for a cursor and returns its string result.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.SocialMessageTransport

internal suspend fun chatAwaitChanges(
    client: SocialMessageTransport,
    cursor: String,
): String = client.awaitChanges(cursor)
