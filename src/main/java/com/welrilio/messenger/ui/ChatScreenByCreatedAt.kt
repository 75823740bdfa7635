/*
 * Orders messages oldest first by createdAtMillis; messages with equal timestamps compare as
 * equal.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message
import kotlin.comparisons.compareValues

internal class ChatScreenByCreatedAt : Comparator<Message> {
    override fun compare(left: Message, right: Message): Int {
        return compareValues(left.createdAtMillis, right.createdAtMillis);
    }
}
