package com.welrilio.messenger.data

import com.welrilio.messenger.gestures.GestureEvent
import org.json.JSONObject

/** A message body carried into another chat; the wire form names its fallback for older apps. */
class ForwardedContent(val content: String) {
    val fallback: String get() = FALLBACK

    fun body(): String = PREFIX + JSONObject().put("v", 1).put("content", content).toString()

    companion object {
        private const val PREFIX = "shumim-forward-v1:"
        private const val FALLBACK = "Пересланное сообщение · обнови shumIM"

        /** Only the exact form body() writes, holding a non-blank, not forwarded content. */
        fun parse(body: String): ForwardedContent? {
            if (!body.startsWith(PREFIX) || body.length > 4000) return null
            return runCatching {
                val json = JSONObject(body.removePrefix(PREFIX))
                require(json.length() == 2 && json.getInt("v") == 1)
                ForwardedContent(json.getString("content"))
            }.getOrNull()?.takeIf { it.content.isNotBlank() && !it.content.startsWith(PREFIX) && it.body() == body }
        }

        fun unwrap(body: String): String = parse(body)?.content ?: body

        /** Settled ordinary messages only: not events, receipts, gestures or view-once photos. */
        fun canForward(message: Message): Boolean =
            message.canBookmark() && !message.unverifiedLegacy && GestureEvent.parse(message.body) == null
    }
}
