/*
 * Compares RelaySpool.Entry values only by whether the role is CANCEL.
 */
package com.welrilio.messenger.nearby.relay

import kotlin.comparisons.compareValues

// Orders CANCEL entries before all other roles.
class RoleOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ar = (a as RelaySpool.Entry).role == RelaySpool.Role.CANCEL
        val br = (b as RelaySpool.Entry).role == RelaySpool.Role.CANCEL
        // Negating makes CANCEL false, which sorts before true.
        return compareValues(!ar, !br)
    }
}
