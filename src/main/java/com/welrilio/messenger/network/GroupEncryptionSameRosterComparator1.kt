/*
 * Sorts pairs by their string component; pairs with equal strings compare as equal.
 */
package com.welrilio.messenger.network

import kotlin.comparisons.compareValues
import org.json.JSONObject

class GroupEncryptionSameRosterComparator1<T> : Comparator<Pair<String, JSONObject>> {
    override fun compare(a: Pair<String, JSONObject>, b: Pair<String, JSONObject>): Int =
        compareValues(a.first, b.first)
}
