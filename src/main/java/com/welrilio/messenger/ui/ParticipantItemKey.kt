/*
 * Turns a per-item key function into a lookup by index over the participant list.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.network.Participant

private class ParticipantItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Participant>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
