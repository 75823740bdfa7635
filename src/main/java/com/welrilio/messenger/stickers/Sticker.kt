/*
 * Serializes a bundled-sticker reference into a message body as a fixed prefix followed by a JSON
 * object, and reads such bodies back. parse accepts only prefixed bodies with version 1 and fields
 * matching strict patterns. from rejects deleted, protection-failed or unverified legacy messages,
 * then unwraps forwarded content before parsing.
 */
package com.welrilio.messenger.stickers

import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.Message
import org.json.JSONObject

/** A closed, versioned wire object for bundled stickers. */
data class Sticker(
    val pack: String,
    val id: String,
    val sha256: String,
    val alt: String,
) {
    fun body(): String = PREFIX + JSONObject()
        .put("v", 1).put("pack", pack).put("id", id)
        .put("sha256", sha256).put("alt", alt)

    val label: String
        get() = "Стикер: $alt"

    companion object {
        const val PREFIX = "shumim-sticker-v1:"

        fun parse(body: String): Sticker? {
            // The 1024-character cap counts the prefix too and is checked before any JSON parsing.
            if (!body.startsWith(PREFIX) || body.length > 1024) return null
            // Any missing key, wrong type or failed require becomes null instead of an exception.
            return runCatching {
                val root = JSONObject(body.removePrefix(PREFIX))
                require(root.getInt("v") == 1)
                Sticker(root.getString("pack"), root.getString("id"),
                    root.getString("sha256"), root.getString("alt")).also {
                    require(Regex("[a-z0-9-]{1,40}").matches(it.pack) &&
                        Regex("[a-z0-9-]{1,60}").matches(it.id) &&
                        Regex("[a-f0-9]{64}").matches(it.sha256) && it.alt.isNotBlank() &&
                        it.alt.length <= 200 && !it.alt.any(Char::isISOControl))
                }
            }.getOrNull()
        }

        fun from(message: Message): Sticker? {
            if (message.deletedForEveryone || message.localProtectionFailed ||
                message.unverifiedLegacy) return null
            return parse(ForwardedContent.unwrap(message.body))
        }
    }
}
