/*
 * Turns a photo into an encrypted attachment and back, and builds chat-list preview text for
 * message bodies. `encrypt` seals the image with a fresh AES-GCM key and nonce and returns a
 * `Photo` descriptor together with the ciphertext. The descriptor travels as a prefixed JSON body,
 * and `parse` or `from` rebuild it from that body. `decrypt` then opens the ciphertext using the
 * descriptor's key, nonce and size and hash checks. Encryption and decryption must build identical
 * associated data from the same fields, so the variant flags, metadata and server string have to
 * match on both sides.
 */
package com.welrilio.messenger.media

import android.graphics.BitmapFactory
import android.util.Base64
import com.welrilio.messenger.R
import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.displayLabel
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.stickers.Sticker
import com.welrilio.messenger.stickers.displayLabel
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

data class Photo(
    override val id: String,
    override val messageId: String,
    override val conversationId: String,
    override val sender: String,
    val key: String,
    val nonce: String,
    override val sha256: String,
    override val size: Int,
    val width: Int,
    val height: Int,
    val mime: String,
    val caption: String = "",
    override val viewOnce: Boolean = false,
    val original: Boolean = false,
) : ProtectedAttachment {
    /**
     * Reads only the image header. It throws `IllegalStateException` when the decoded width,
     * height or MIME type differ from the descriptor. It does not decode pixel data.
     */
    override fun validatePlain(bytes: ByteArray) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        check(
            bounds.outWidth == width &&
                bounds.outHeight == height &&
                bounds.outMimeType == mime,
        )
    }

    /**
     * The JSON prefix stays "v1" for every variant; the flags are carried in "v" instead. For
     * example, original plus view-once gives 4, and `parse` maps that back to viewOnce (2 or 4)
     * and original (>= 3).
     */
    override fun body(): String = PREFIX + JSONObject().put(
            "v",
            if (original && viewOnce) {
                4
            } else if (original) {
                3
            } else if (viewOnce) {
                2
            } else {
                1
            },
        ).put("id", id)
        .put("message", messageId)
        .put("chat", conversationId)
        .put("sender", sender)
        .put("key", key)
        .put("nonce", nonce)
        .put("sha256", sha256)
        .put("size", size)
        .put("width", width)
        .put("height", height)
        .put("mime", mime)
        .put("caption", caption)

    // Additional authenticated data binding the ciphertext to its server, chat, sender and metadata.
    private fun aad(server: String): ByteArray = listOf(
        when {
            // The label changes with the flags, so changing a descriptor's variant makes GCM
            // authentication fail. The server has trailing slashes trimmed, so "host/" and "host"
            // give the same bytes. Editing any element or its order breaks decryption of photos
            // already sent.
            original && viewOnce -> "shumim-photo-original-once-v4"
            original -> "shumim-photo-original-v3"
            viewOnce -> "shumim-photo-once-v2"
            else -> "shumim-photo-v1"
        },
        server.trimEnd('/'),
        conversationId,
        sender,
        messageId,
        id,
        mime,
        width.toString(),
        height.toString(),
    ).joinToString("\n").toByteArray()

    /**
     * Length and SHA-256 are checked before any cipher work, and a mismatch throws
     * `IllegalArgumentException`. A wrong key, nonce or associated data makes `doFinal` throw
     * during tag verification.
     */
    override fun decrypt(server: String, ciphertext: ByteArray): ByteArray {
        require(ciphertext.size == size && digest(ciphertext) == sha256)
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(decode(key, 32), "AES"),
                GCMParameterSpec(128, decode(nonce, 12)),
            )
            updateAAD(aad(server))
            doFinal(ciphertext)
        }
    }

    companion object {
        /**
         * `MAX_BYTES` is 6 MiB, which is 6,291,456 bytes of ciphertext including the 16-byte tag.
         */
        const val PREFIX = "shumim-photo-v1:"
        const val MAX_BYTES = 6 * 1024 * 1024

        /**
         * These limits apply only to original photos. 8000×8000 is exactly 64,000,000 pixels and
         * passes, while 16,384×4,000 is 65,536,000 and fails.
         */
        const val ORIGINAL_MAX_DIMENSION = 16_384
        const val ORIGINAL_MAX_PIXELS = 64_000_000L

        fun parse(body: String): Photo? {
            // A forwarded wrapper is unwrapped and parsed again, so the same checks apply to the
            // inner body.
            if (body.startsWith("shumim-forward-v1:")) {
                return ForwardedContent.parse(body)?.content?.let { parse(it) }
            }
            // The length cap rejects oversized bodies before any JSON parsing.
            if (!body.startsWith(PREFIX) || body.length > 4000) {
                return null
            }
            // Any missing field, wrong type or failed `require` ends in null rather than an
            // exception.
            return runCatching {
                val value = JSONObject(body.removePrefix(PREFIX))
                val version = value.getInt("v")
                require(version in 1..4)
                Photo(
                    value.getString("id"),
                    value.getString("message"),
                    value.getString("chat"),
                    value.getString("sender"),
                    value.getString("key"),
                    value.getString("nonce"),
                    value.getString("sha256"),
                    value.getInt("size"),
                    value.getInt("width"),
                    value.getInt("height"),
                    value.getString("mime"),
                    value.optString("caption"),
                    version in setOf(2, 4),
                    version >= 3,
                ).also {
                    // Identifiers must be UUIDs in canonical form.
                    listOf(it.id, it.messageId, it.conversationId, it.sender).forEach { id ->
                        require(UUID.fromString(id).toString() == id)
                    }
                    // These calls are made only for their validation, which throws on a wrong
                    // length or non-canonical Base64.
                    decode(it.key, 32)
                    decode(it.nonce, 12)
                    require(it.sha256.matches(Regex("[a-f0-9]{64}")))
                    // The minimum of 17 is the 16-byte GCM tag plus at least one plaintext byte.
                    // This matches `encrypt`, which accepts 1 to `MAX_BYTES` - 16 bytes.
                    require(
                        it.size in 17..MAX_BYTES &&
                            validDimensions(it.width, it.height, it.original),
                    )
                    require(
                        it.mime in setOf("image/jpeg", "image/png") &&
                            it.caption.length <= 2000,
                    )
                }
            }.getOrNull()
        }

        /**
         * Local flags on the message rule it out first. The parsed descriptor must then name this
         * message and chat, and for a message from someone else it must name the sending device.
         */
        fun from(message: Message): Photo? {
            if (message.localProtectionFailed ||
                message.unverifiedLegacy ||
                message.deletedForEveryone
            ) return null
            return parse(message.body)?.takeIf {
                it.messageId == message.clientId &&
                    it.conversationId == message.conversationId &&
                    (message.isOwn || message.senderDeviceId == it.sender)
            }
        }

        fun encrypt(
            server: String,
            chat: String,
            sender: String,
            message: String,
            bytes: ByteArray,
            width: Int,
            height: Int,
            mime: String,
            viewOnce: Boolean = false,
            original: Boolean = false,
        ): Pair<Photo, ByteArray> {
            // The GCM tag adds 16 bytes, so the ciphertext must still fit in MAX_BYTES.
            require(
                bytes.size in 1..(MAX_BYTES - 16) &&
                    validDimensions(width, height, original) &&
                    mime in setOf("image/jpeg", "image/png"),
            )
            // A new key and nonce are drawn for each photo, so no nonce is used twice under one
            // key.
            val random = SecureRandom()
            val key = ByteArray(32).also(random::nextBytes)
            val nonce = ByteArray(12).also(random::nextBytes)
            // `sha256` starts empty because the associated data does not include it. The draft
            // therefore seals with the same bytes that the final copy produces when decrypting.
            val draft = Photo(
                UUID.randomUUID().toString(),
                message,
                chat,
                sender,
                encode(key),
                encode(nonce),
                "",
                bytes.size + 16,
                width,
                height,
                mime,
                viewOnce = viewOnce,
                original = original,
            )
            val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(draft.aad(server))
                doFinal(bytes)
            }
            // Only the raw key buffer is zeroed here. The Base64 key stays in the returned
            // descriptor so that the recipient can decrypt.
            key.fill(0)
            return draft.copy(sha256 = digest(ciphertext)) to ciphertext
        }

        /**
         * Gives 64 lowercase hex characters, the form that `parse` requires.
         */
        fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun validDimensions(
            width: Int,
            height: Int,
            original: Boolean,
        ): Boolean = if (original) {
            // The side checks run first because `&&` short-circuits. The product is computed as a
            // `Long` before it is compared with the pixel cap.
            width in 1..ORIGINAL_MAX_DIMENSION &&
                height in 1..ORIGINAL_MAX_DIMENSION &&
                width.toLong() * height <= ORIGINAL_MAX_PIXELS
        } else {
            width in 1..2048 && height in 1..2048
        }

        private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

        // Accepts only canonical Base64 of the exact expected length.
        private fun decode(value: String, size: Int): ByteArray = Base64.decode(value, Base64.NO_WRAP).also {
            // Re-encoding and comparing rejects input that decodes correctly but is not written in
            // canonical NO_WRAP form. `Base64.decode` itself throws on malformed text.
            require(it.size == size && encode(it) == value)
        }
    }
}

/**
 * The checks run in order and the first match wins. Known prefixes whose content fails to parse
 * fall back to an "update the app" label. Unrecognised bodies are returned unchanged.
 */
fun photoPreview(body: String): String {
    musicPreview(body)?.let { return it }
    if (body.startsWith("shumim-music-v1:")) return uiText(R.string.copy_6e4b2d8da642, "Музыка — обнови shumIM")
    if (body.startsWith("shumim-forward-v1:")) return ForwardedContent.parse(body)?.content?.let(::photoPreview) ?: uiText(R.string.copy_2602b6d461b5, "Пересланное сообщение · обнови shumIM")
    if (body.startsWith("shumim-mentions-v1:")) return MentionText.parse(body)?.text ?: uiText(R.string.copy_5e5cf6df634a, "Упоминание · обнови shumIM")
    if (body.startsWith("shumim-sticker-v1:")) return Sticker.parse(body)?.displayLabel ?: uiText(R.string.copy_1050c9112fd3, "Стикер · обнови shumIM")
    if (body.startsWith("shumim-gesture-v1:")) return GestureEvent.parse(body)?.displayLabel ?: uiText(R.string.copy_33a9eef21cc2, "Жест · обнови shumIM")
    if (body.startsWith("shumim-video-clip-v1:")) {
        return VideoClip.parse(body)
            ?.caption
            ?.takeIf(String::isNotBlank)
            ?.let { uiText(R.string.media_feedback_753e8e20f1e4, "Видео: {0}", it) }
            ?: uiText(R.string.media_feedback_f92fafb4c00a, "Видео")
    }
    if (body.startsWith("shumim-video-note-v1:")) return uiText(R.string.copy_cd8c7960eef6, "Видеодырка")
    if (body.startsWith("shumim-voice-v1:")) return uiText(R.string.copy_6e700428697d, "Голосовое сообщение")
    if (body.startsWith("shumim-place-v1:")) return uiText(R.string.copy_df9d8a5c6711, "Шум на месте · послание у точки")
    // A photo marked view-once never shows its caption in the preview.
    Photo.parse(body)?.let { photo ->
        when {
            photo.viewOnce -> uiText(R.string.copy_0323861158c8, "Фото на один просмотр")
            photo.caption.isEmpty() -> uiText(R.string.copy_45c2f1fa658e, "Фото")
            else -> uiText(R.string.copy_6c026d54e267, "Фото: {0}", photo.caption)
        }
    }?.let { return it }
    // This is reached when the photo prefix is present but `Photo.parse` rejected the body.
    if (body.startsWith("shumim-photo-v1:")) return uiText(R.string.copy_b6df1a891525, "Фото недоступно")
    return body
}

/**
 * Any exception that is not an `OriginalPhotoException` gives null through the safe cast, so
 * callers can fall back to their own message.
 */
fun originalPhotoError(error: Exception): String? = when ((error as? OriginalPhotoException)?.reason) {
    OriginalPhotoFailure.TOO_LARGE ->
        uiText(R.string.copy_5f03aac9e0f4, "Оригинал больше 6 МБ. Включи сжатие в настройках или выбери другой файл.")
    OriginalPhotoFailure.FORMAT ->
        uiText(R.string.copy_1b78cb518337, "Без сжатия можно отправить JPEG или PNG. Для этого формата включи сжатие в настройках.")
    OriginalPhotoFailure.DIMENSIONS ->
        uiText(R.string.copy_56cdd37fe4f5, "Оригинал слишком большой: максимум 64 Мп и 16 384 пикселя по стороне. Включи сжатие или выбери другое фото.")
    null -> null
}
