/*
 * Orders messages by their rank in the map, and compareValues puts ids missing from the map first.
 */
package com.welrilio.messenger.data

class ReadMediaWorkComparator(private val order: Map<String, Int>) : Comparator<Message> {
    override fun compare(left: Message, right: Message): Int =
        compareValues(order[left.clientId], order[right.clientId])
}
