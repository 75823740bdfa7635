/*
 * Orders JSON objects by their deviceId string; an object lacking deviceId makes getString throw.
 */
package com.welrilio.messenger.network

import kotlin.comparisons.compareValues
import org.json.JSONObject

class GroupEncryptionTransitionTokenComparator1<T> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.getString("deviceId"), b.getString("deviceId"))
}
