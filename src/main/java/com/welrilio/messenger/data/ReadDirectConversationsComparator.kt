/*
 * Orders conversations by latest activity, newest first, using creation time when there is no last
 * message.
 */
package com.welrilio.messenger.data

class ReadDirectConversationsComparator : Comparator<DirectConversation> {
    override fun compare(left: DirectConversation, right: DirectConversation): Int = compareValues(
        right.lastMessageAtMillis ?: right.createdAtMillis,
        left.lastMessageAtMillis ?: left.createdAtMillis,
    )
}
