/*
 * Encodes structured message bodies, recognised by their type prefix, into JSON frames and decodes
 * them back. write keeps a readable "body" for clients that cannot parse the structure, and for
 * structured kinds adds the raw "content" plus a numeric "contentVersion" naming the kind. read
 * accepts that content only when it parses and agrees with the body, so a frame that cannot be
 * checked is shown as plain text. fallback supplies the placeholder text both sides compare, and
 * matchesStored uses read to compare a received frame with a locally kept body.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.ReadReceipt
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.PlaylistAttachment
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNote
import com.welrilio.messenger.media.Voice
import com.welrilio.messenger.stickers.Sticker

import org.json.JSONObject

internal object StructuredContent {
    /**
     * Only prefixes are checked, so a body counts as structured even when its parser would reject
     * it.
     */
    fun isStructured(body: String): Boolean =
        body.startsWith("shumim-video-clip-v1:") ||
            body.startsWith("shumim-playlist-v1:") ||
            body.startsWith("shumim-music-v1:") ||
            body.startsWith("shumim-forward-v1:") ||
            body.startsWith("shumim-mentions-v1:") ||
            body.startsWith("shumim-video-note-v1:") ||
            body.startsWith("shumim-voice-v1:") ||
            body.startsWith("shumim-place-v1:") ||
            body.startsWith("shumim-gesture-v1:") ||
            body.startsWith("shumim-read-v1:") ||
            body.startsWith("shumim-delivery-v1:") ||
            body.startsWith("shumim-sticker-v1:")

    /**
     * Plain text, or a body the mention parser accepts, is editable; any other prefixed body is
     * not.
     */
    fun isEditableText(body: String): Boolean =
        !isStructured(body) || MentionText.parse(body) != null

    // Puts a plain-text "body" for older clients and, for structured bodies, the raw "content" with its version.
    fun write(frame: JSONObject, body: String): JSONObject = when {
        // Branches are tried top to bottom, so the first parser that accepts the body decides the
        // version.
        VideoClip.parse(body) != null -> frame
            .put("body", "Видео — обнови shumIM")
            .put("contentVersion", 10)
            .put("content", body)
        PlaylistAttachment.parse(body) != null -> frame
            .put("body", "Плейлист — обнови shumIM")
            .put("contentVersion", 9)
            .put("content", body)
        Music.parse(body) != null -> frame
            .put("body", "Музыка — обнови shumIM")
            .put("contentVersion", 8)
            .put("content", body)
        ForwardedContent.parse(body) != null -> {
            val forwarded = ForwardedContent.parse(body)!!
            frame
                .put("body", forwarded.fallback)
                .put("contentVersion", 7)
                .put("content", body)
        }
        MentionText.parse(body) != null -> {
            val mentioned = MentionText.parse(body)!!
            // Throws when the mention body exceeds 4000 characters or its visible text would
            // itself look structured, because read rejects a structured-looking body.
            require(body.length <= 4000 && !isStructured(mentioned.text))
            frame
                .put("body", mentioned.text)
                .put("contentVersion", 6)
                .put("content", body)
        }
        // Only bodies with no known prefix are sent bare; any other body reaches the generic
        // branch, where requireNotNull throws if fallback finds no placeholder.
        !isStructured(body) -> frame.put("body", body)
        else -> frame
            .put("body", requireNotNull(fallback(body)))
            .put(
                "contentVersion",
                when {
                    // Video notes and places with an attachment share version 5; another accepted
                    // kind, such as a voice body, gets its placeholder as body and version 1.
                    VideoNote.parse(body) != null || PlaceMessage.parse(body)?.attachment != null -> 5
                    body.startsWith("shumim-sticker-v1:") -> 4
                    body.startsWith("shumim-read-v1:") -> 3
                    body.startsWith("shumim-gesture-v1:") -> 2
                    else -> 1
                },
            )
            .put("content", body)
    }

    // Returns the structured content only when it agrees with the plain-text body; otherwise the body itself.
    fun read(frame: JSONObject): String {
        val surface = frame.getString("body")
        // A frame whose visible body already looks structured throws instead of being shown.
        require(!isStructured(surface))
        // Frames that carry only a body are returned unchanged.
        if (!frame.has("contentVersion") && !frame.has("content")) return surface
        return when {
            // Each version accepts its content only when the body equals the expected placeholder
            // or label; missing content becomes empty, fails to parse and yields the body.
            frame.optInt("contentVersion", -1) == 10 -> {
                val clip = frame.optString("content", "")
                if (surface == "Видео — обнови shumIM" && VideoClip.parse(clip) != null) clip else surface
            }
            frame.optInt("contentVersion", -1) == 9 -> {
                val playlist = frame.optString("content", "")
                if (
                    surface == "Плейлист — обнови shumIM" &&
                    PlaylistAttachment.parse(playlist) != null
                ) playlist else surface
            }
            frame.optInt("contentVersion", -1) == 8 -> {
                val track = frame.optString("content", "")
                if (surface == "Музыка — обнови shumIM" && Music.parse(track) != null) {
                    track
                } else {
                    surface
                }
            }
            frame.optInt("contentVersion", -1) == 7 -> {
                val forwarded = frame.optString("content", "")
                if (ForwardedContent.parse(forwarded)?.fallback == surface) forwarded else surface
            }
            frame.optInt("contentVersion", -1) == 6 -> {
                val mentioned = frame.optString("content", "")
                if (mentioned.length <= 4000 && MentionText.parse(mentioned)?.text == surface) mentioned else surface
            }
            frame.optInt("contentVersion", -1) == 4 -> {
                val content = frame.optString("content", "")
                if (Sticker.parse(content)?.label == surface) content else surface
            }
            frame.optInt("contentVersion", -1) == 5 -> {
                val content = frame.optString("content", "")
                if (
                    (surface == "Шум на месте — обнови shumIM" &&
                        PlaceMessage.parse(content)?.attachment != null) ||
                    (surface == "Видеодырка — обнови shumIM" &&
                        VideoNote.parse(content) != null)
                ) content else surface
            }
            frame.optInt("contentVersion", -1) == 3 -> {
                val content = frame.optString("content", "")
                if (surface == "Подтверждение прочтения" && ReadReceipt.parse(content) != null) content else surface
            }
            frame.optInt("contentVersion", -1) == 2 -> {
                val content = frame.optString("content", "")
                // Gesture content longer than 1024 characters is dropped in favour of the label
                // text.
                if (content.length <= 1024 && GestureEvent.parse(content)?.label == surface) content else surface
            }
            // Unlike the other versions, version 1 throws rather than falling back: on missing
            // content, on a sticker, gesture or read prefix, on more than 4000 characters, or when
            // the body differs from fallback.
            frame.optInt("contentVersion", -1) == 1 -> {
                val content = frame.getString("content")
                require(
                    !content.startsWith("shumim-sticker-v1:") &&
                        !content.startsWith("shumim-gesture-v1:") &&
                        !content.startsWith("shumim-read-v1:") &&
                        content.length <= 4000,
                )
                require(surface == requireNotNull(fallback(content)))
                content
            }
            else -> surface
        }
    }

    /**
     * Also true when the frame has content and its plain body equals stored, so a copy kept as
     * placeholder text still matches.
     */
    fun matchesStored(frame: JSONObject, stored: String): Boolean =
        read(frame) == stored || (frame.has("content") && frame.getString("body") == stored)

    /**
     * Yields the text compared with "body": a fixed placeholder for media, receipt and place
     * kinds, the item's own label for stickers and gestures, and null when no parser accepts.
     */
    private fun fallback(body: String): String? = when {
        Music.parse(body) != null -> "Музыка — обнови shumIM"
        Sticker.parse(body) != null -> Sticker.parse(body)!!.label
        ReadReceipt.parse(body) != null -> "Подтверждение прочтения"
        VideoNote.parse(body) != null -> "Видеодырка — обнови shumIM"
        Voice.parse(body) != null -> "Голосовое сообщение — обнови shumIM"
        PlaceMessage.parse(body) != null -> "Шум на месте — обнови shumIM"
        GestureEvent.parse(body) != null -> GestureEvent.parse(body)!!.label
        else -> null
    }
}
