/*
 * Orders messages by creation time, newest first, with no tie-breaker.
 */
package com.welrilio.messenger.data

/** Newest messages first. */
class ReadGestureInboxComparator : Comparator<Message> {
    override fun compare(left: Message, right: Message): Int =
        compareValues(right.createdAtMillis, left.createdAtMillis)
}
