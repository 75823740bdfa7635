/*
 * Builds, serializes and opens encrypted music attachments. encrypt draws a fresh 32-byte AES key
 * and a 12-byte nonce, encrypts the audio with AES/GCM using metadata as associated data, and
 * returns the descriptor together with the ciphertext. body writes the descriptor as JSON behind
 * PREFIX, and parse reads it back with strict checks. decrypt needs the same server string that
 * encrypt used, because that string is part of the associated data. After decryption,
 * validatePlain compares the decoded audio with the declared duration and MIME.
 */
package com.welrilio.messenger.media

import android.media.MediaMetadataRetriever
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

data class Music(
    override val id: String,
    override val messageId: String,
    override val conversationId: String,
    override val sender: String,
    val key: String,
    val nonce: String,
    override val sha256: String,
    override val size: Int,
    override val durationMs: Int,
    val mime: String,
    val title: String,
    val artist: String,
    val listen: Boolean = false
) : PlayableAudio {
    /**
     * Reports MAX_DURATION, which is 1,800,000 ms, or 30 minutes.
     */
    override val durationLimitMs get() = MAX_DURATION

    /**
     * The keys written here must match the keys that parse reads, and v must stay 1, or parse
     * returns null.
     */
    override fun body() = JSONObject().put("v", 1).put("id", id).put("message", messageId)
        .put("chat", conversationId).put("sender", sender).put("key", key).put("nonce", nonce)
        .put("sha256", sha256).put("size", size).put("duration", durationMs).put("mime", mime)
        .put("title", title).put("artist", artist).put("listen", listen).let { "$PREFIX$it" }

    /** Binds the message metadata to the ciphertext as GCM associated data. */
    private fun aad(server: String) = listOf(
        "shumim-music-v1:", server.trimEnd('/'), conversationId, sender, messageId, id, mime,
        durationMs.toString(), title, artist, listen.toString()
    ).joinToString("\n").toByteArray()

    /**
     * Before any cipher work, this fails when the ciphertext length differs from size or its
     * Photo.digest differs from sha256; doFinal then throws if any metadata in aad or the server
     * differs.
     */
    override fun decrypt(server: String, ciphertext: ByteArray) = run {
        require(ciphertext.size == size && Photo.digest(ciphertext) == sha256)
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The key must decode to exactly 32 bytes and the nonce to 12, and the GCM tag is 128
            // bits.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key.b64(32), "AES"), GCMParameterSpec(128, nonce.b64(12)))
            updateAAD(aad(server))
        }.doFinal(ciphertext)
    }

    /**
     * Duration must fall within 100 ms..MAX_DURATION and within 1500 ms of the declared value: if
     * 180000 is declared, 181200 passes and 181600 fails.
     */
    override fun validatePlain(bytes: ByteArray) {
        MediaMetadataRetriever().run {
            try {
                setDataSource(VoiceDataSource(bytes))
                val actual = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()
                    ?: error("No audio duration")
                require(actual in 100..MAX_DURATION && kotlin.math.abs(actual - durationMs) <= 1500)
                require(extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes")
                require(extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != "yes")
                // The parser's MIME is normalized first, so audio/x-wav counts as audio/wav; an
                // unsupported type gives null, which never equals mime.
                require(canonicalMime(extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)) == mime)
            } finally {
                // Runs in finally so the retriever is released even when a require throws.
                release()
            }
        }
    }

    companion object {
        const val PREFIX = "shumim-music-v1:"
        const val MAX_PLAIN_BYTES = 20 * 1024 * 1024
        /**
         * The extra 16 bytes are the 128-bit GCM tag appended to the ciphertext.
         */
        const val MAX_BYTES = MAX_PLAIN_BYTES + 16
        const val MAX_DURATION = 1_800_000
        const val FALLBACK = "Музыка — обнови shumIM"
        val MIME_TYPES = setOf("audio/mpeg", "audio/mp4", "audio/ogg", "audio/flac", "audio/wav", "audio/aac")

        /** Maps media-parser MIME aliases onto the supported types; anything unsupported gives null. */
        fun canonicalMime(value: String?) = when (val candidate = value?.trim()?.lowercase()) {
            "audio/mp4a-latm", "audio/aac-adts" -> "audio/aac"
            "audio/x-wav" -> "audio/wav"
            "audio/x-flac" -> "audio/flac"
            "application/ogg" -> "audio/ogg"
            else -> candidate?.takeIf { it in MIME_TYPES }
        }
        /**
         * Returns null for a missing prefix, a body over 4000 characters, or any failed check,
         * because runCatching catches the exception.
         */
        fun parse(body: String): Music? {
            if (!body.startsWith(PREFIX) || body.length > 4000) return null
            return runCatching {
                val json = JSONObject(body.removePrefix(PREFIX))
                // listen must be a real JSON boolean, since org.json getBoolean also accepts the
                // strings "true" and "false".
                require(json.getInt("v") == 1 && json.get("listen") is Boolean)
                Music(
                    json.getString("id"),
                    json.getString("message"),
                    json.getString("chat"),
                    json.getString("sender"),
                    json.getString("key"),
                    json.getString("nonce"),
                    json.getString("sha256"),
                    json.getInt("size"),
                    json.getInt("duration"),
                    json.getString("mime"),
                    json.getString("title"),
                    json.getString("artist"),
                    json.getBoolean("listen")
                ).also {
                    // Each ID must already be in canonical form: uppercase or unpadded UUIDs parse
                    // but re-print differently, so they are rejected.
                    listOf(it.id, it.messageId, it.conversationId, it.sender).forEach { s -> require(UUID.fromString(s).toString() == s) }
                    // These calls are made only for their checks, which throw on a wrong length or
                    // a non-canonical encoding.
                    it.key.b64(32); it.nonce.b64(12)
                    require(it.sha256.matches(Regex("[a-f0-9]{64}")))
                    // The minimum of 17 is one plaintext byte plus the 16-byte tag, matching the
                    // 1..MAX_PLAIN_BYTES range that encrypt enforces.
                    require(it.size in 17..MAX_BYTES && it.durationMs in 100..MAX_DURATION)
                    require(it.mime in MIME_TYPES && it.title.validLabel(required = true) && it.artist.validLabel())
                }
            }.getOrNull()
        }

        /**
         * Labels allow at most 160 characters and may be blank unless required; the UTF-8 round
         * trip rejects unpaired surrogates, which come back as replacement characters.
         */
        private fun String.validLabel(required: Boolean = false): Boolean {
            if (length > 160 || required && isBlank()) return false
            if (any { it.isISOControl() || it == '\u2028' || it == '\u2029' }) return false
            return toByteArray().decodeToString() == this
        }

        fun encrypt(
            server: String,
            chat: String,
            sender: String,
            bytes: ByteArray,
            duration: Int,
            mime: String,
            title: String,
            artist: String,
            listen: Boolean = false,
            message: String = UUID.randomUUID().toString()
        ): Pair<Music, ByteArray> {
            require(bytes.size in 1..MAX_PLAIN_BYTES && duration in 100..MAX_DURATION)
            require(mime in MIME_TYPES && title.validLabel(required = true) && artist.validLabel())
            val random = SecureRandom()
            val key = ByteArray(32).also(random::nextBytes)
            val nonce = ByteArray(12).also(random::nextBytes)
            // The message ID must be a canonical UUID, just as parse later requires.
            require(UUID.fromString(message).toString() == message)
            // size is the plaintext length plus 16; the empty sha256 is replaced after encryption,
            // and aad leaves out both fields, so that replacement keeps the associated data
            // unchanged.
            var music = Music(UUID.randomUUID().toString(), message, chat, sender, key.b64(), nonce.b64(), "", bytes.size + 16, duration, mime, title, artist, listen)
            return try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)); updateAAD(music.aad(server))
                }
                val encrypted = cipher.doFinal(bytes); music = music.copy(sha256 = Photo.digest(encrypted)); music to encrypted
            } finally { key.fill(0) }
        }

        private fun ByteArray.b64() = Base64.getEncoder().encodeToString(this)
        /**
         * The length check and the re-encoding check reject wrong sizes and non-canonical Base64,
         * such as variants with different padding.
         */
        private fun String.b64(size: Int) = Base64.getDecoder().decode(this).also { require(it.size == size && it.b64() == this) }
    }
}
