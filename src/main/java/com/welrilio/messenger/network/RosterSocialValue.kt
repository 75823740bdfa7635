/*
 * Wraps a MessageDatabase as a (String) -> String? function; every call forwards to socialValue.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue

internal class RosterSocialValue(
    private val receiver: MessageDatabase,
) : (String) -> String? {
    override fun invoke(value: String) = receiver.socialValue(value)
}
