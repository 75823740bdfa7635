/*
 * Orders messages by a supplied comparator, falling back to client id only when it returns zero,
 * so ties get a fixed order unless client ids also match.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message
import kotlin.comparisons.compareValues

internal class ChatScreenThenByClientId(private val default: Comparator<Message>) : Comparator<Message> {
    override fun compare(left: Message, right: Message): Int {
        val selector: Comparator<Message> = `default`;
        val created: Int = selector.compare(left, right);
        if (created != 0) {
            return created;
        }

        return compareValues(left.clientId, right.clientId);
    }
}
