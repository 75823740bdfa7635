/*
 * Pairs a number with a discoverable flag and converts them to and from JSON; parse throws when
 * the number is missing, is not a string, or normalizes to null.
 */
package com.welrilio.messenger.data

import org.json.JSONObject

data class OwnShumNumber(val number: String, val discoverable: Boolean) {
    fun toJson(): JSONObject = JSONObject().put("number", number).put("discoverable", discoverable)

    companion object {
        fun parse(json: JSONObject): OwnShumNumber = OwnShumNumber(
            number = requireNotNull(normalizeShumNumber(json.get("number") as String)),
            discoverable = json.getBoolean("discoverable"),
        )
    }
}
