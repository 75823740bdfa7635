/*
 * Describes an encrypted voice message and converts it to and from a prefixed JSON message body.
 * encrypt seals the audio with AES-GCM under a fresh random key and nonce, using additional data
 * built from the message fields. parse rebuilds and strictly validates the metadata. decrypt
 * checks the ciphertext, then opens it with the same additional data. validatePlain reads the
 * decrypted container through VoiceDataSource to confirm it is audio-only with a plausible
 * duration.
 */
package com.welrilio.messenger.media

import android.media.MediaMetadataRetriever
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

data class Voice(
    override val id: String,
    override val messageId: String,
    override val conversationId: String,
    override val sender: String,
    val key: String,
    val nonce: String,
    override val sha256: String,
    override val size: Int,
    override val durationMs: Int,
    val waveform: List<Int>,
) : PlayableAudio {

    /**
     * Five minutes, 300000 ms, which is the same ceiling that parse, encrypt and validatePlain
     * enforce.
     */
    override val durationLimitMs get() = MAX_DURATION

    /**
     * parse reverses this, so these key names must match the ones parse reads.
     */
    override fun body(): String = PREFIX + JSONObject()
        .put("v", 1)
        .put("id", id)
        .put("message", messageId)
        .put("chat", conversationId)
        .put("sender", sender)
        .put("key", key)
        .put("nonce", nonce)
        .put("sha256", sha256)
        .put("size", size)
        .put("duration", durationMs)
        .put("wave", JSONArray(waveform))
        .toString()

    // Additional authenticated data binding the ciphertext to the message metadata.
    private fun aad(server: String) = listOf(
        "shumim-voice-v1:", server.trimEnd('/'), conversationId, sender,
        messageId, id, "audio/mp4", durationMs.toString(), waveform.joinToString(","),
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    override fun decrypt(server: String, ciphertext: ByteArray): ByteArray {
        // Size and digest are checked before decryption, so a mismatched download fails with
        // IllegalArgumentException rather than reaching the cipher.
        require(ciphertext.size == size && Photo.digest(ciphertext) == sha256)
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(decode(key, 32), "AES"), GCMParameterSpec(128, decode(nonce, 12)))
            // The additional data must be rebuilt byte for byte as in encrypt; a different trimmed
            // server string or any changed field makes doFinal throw AEADBadTagException.
            updateAAD(aad(server))
            doFinal(ciphertext)
        }
    }

    override fun validatePlain(bytes: ByteArray) {
        val source = VoiceDataSource(bytes)
        val info = MediaMetadataRetriever()
        try {
            info.setDataSource(source)
            val duration = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()
                ?: error("No audio duration")
            // Allows 1500 ms of drift from the claimed duration: a claim of 10000 ms accepts a
            // 11400 ms container but rejects 11600 ms.
            check(duration in 100..MAX_DURATION && abs(duration - durationMs) <= 1500)
            check(info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes")
            check(info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != "yes")
        } finally {
            // Runs in finally so the retriever is freed even when a check throws.
            info.release()
        }
    }

    companion object {
        const val PREFIX = "shumim-voice-v1:"
        const val MAX_DURATION = 5 * 60_000
        const val FALLBACK = "Голосовое сообщение — обнови shumIM"

        fun parse(body: String): Voice? {
            // The length cap is applied before any JSON parsing.
            if (!body.startsWith(PREFIX) || body.length > 4000) return null
            // Any exception from a missing key, a wrong type or a failed require becomes null.
            return runCatching {
                val json = JSONObject(body.removePrefix(PREFIX))
                require(json.getInt("v") == 1)
                val wave = json.getJSONArray("wave")
                require(wave.length() in 1..80)
                Voice(
                    id = json.getString("id"), messageId = json.getString("message"), conversationId = json.getString("chat"),
                    sender = json.getString("sender"), key = json.getString("key"), nonce = json.getString("nonce"),
                    sha256 = json.getString("sha256"), size = json.getInt("size"), durationMs = json.getInt("duration"),
                    waveform = List(wave.length()) { wave.getInt(it).also { value -> require(value in 0..100) } },
                ).also {
                    // The UUID round trip rejects IDs that parse but are not in lowercase
                    // canonical form.
                    listOf(it.id, it.messageId, it.conversationId, it.sender).forEach { id -> require(UUID.fromString(id).toString() == id) }
                    decode(it.key, 32); decode(it.nonce, 12)
                    require(it.sha256.matches(Regex("[a-f0-9]{64}")))
                    // 17 is one plaintext byte plus the 16-byte GCM tag, and 6291456 is encrypt's
                    // 6291440-byte plaintext limit plus that tag.
                    require(it.size in 17..6_291_456)
                    require(it.durationMs in 100..MAX_DURATION)
                }
            }.getOrNull()
        }

        fun encrypt(
            server: String,
            chat: String,
            sender: String,
            bytes: ByteArray,
            duration: Int,
            wave: List<Int>,
        ): Pair<Voice, ByteArray> {
            require(bytes.size in 1..6_291_440 && duration in 100..MAX_DURATION)
            require(wave.size in 1..80 && wave.all { it in 0..100 })
            val random = SecureRandom(); val key = ByteArray(32).also(random::nextBytes); val nonce = ByteArray(12).also(random::nextBytes)
            // sha256 starts empty and is filled in after encryption, which works because the
            // additional data includes neither sha256 nor size.
            val value = Voice(UUID.randomUUID().toString(), UUID.randomUUID().toString(), chat, sender,
                encode(key), encode(nonce), "", bytes.size + 16, duration, wave)
            val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(value.aad(server))
                doFinal(bytes)
            }
            // Zeroes only this local array; the Base64 key string stays in the returned Voice.
            key.fill(0)
            return value.copy(sha256 = Photo.digest(ciphertext)) to ciphertext
        }

        private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
        private fun decode(value: String, length: Int) = Base64.getDecoder().decode(value).also {
            // Re-encoding and comparing rejects non-canonical Base64 spellings of the same bytes.
            require(it.size == length && encode(it) == value)
        }
    }
}
