/*
 * Encodes and decodes read and delivery receipts carried as prefixed JSON in a message body.
 * body() writes version 1 and the message id list behind one of two prefixes. parse accepts only
 * that exact shape, and from first rejects messages whose flags rule out a plain receipt.
 */
package com.welrilio.messenger.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class ReadReceipt(
    val messages: List<String>,
    val delivered: Boolean = false,
) {
    /**
     * The result is PREFIX or DELIVERY_PREFIX, followed by a JSON object with v set to 1 and the
     * ids array.
     */
    fun body(): String = (if (delivered) DELIVERY_PREFIX else PREFIX) +
        JSONObject().put("v", 1).put("messages", JSONArray(messages)).toString()

    companion object {
        const val FALLBACK = "Подтверждение прочтения"
        const val PREFIX = "shumim-read-v1:"
        const val DELIVERY_PREFIX = "shumim-delivery-v1:"

        /**
         * Reads only a receipt wire body; returns null when it is malformed.
         */
        fun parse(body: String): ReadReceipt? {
            val outgoingDelivery = body.startsWith(DELIVERY_PREFIX)
            if (!body.startsWith(PREFIX) && !outgoingDelivery) return null
            // Bodies over 2200 characters are refused before any JSON parsing.
            if (body.length > 2200) return null
            // Any failed require or JSON error becomes null here.
            return runCatching {
                val json = JSONObject(body.removePrefix(if (outgoingDelivery) DELIVERY_PREFIX else PREFIX))
                require(json.getInt("v") == 1)
                val array = json.getJSONArray("messages")
                require(array.length() in 1..50)
                ReadReceipt(
                    (0 until array.length()).map {
                        val value = array.getString(it)
                        // Each id must already be a canonical lowercase UUID, because the
                        // round-tripped string has to match exactly. Duplicate ids also fail.
                        UUID.fromString(value).toString().also { parsed -> require(parsed == value) }
                    }.also { require(it.distinct().size == it.size) },
                    delivered = outgoingDelivery,
                )
            }.getOrNull()
        }

        fun from(message: Message): ReadReceipt? {
            if (message.localProtectionFailed || message.unverifiedLegacy || message.systemEvent ||
                message.deletedForEveryone || message.replyToClientMessageId != null ||
                message.editOf != null || message.deleteOf != null
            ) return null
            return parse(message.body)
        }
    }
}
