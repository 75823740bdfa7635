/*
 * Represents an encrypted video note message and converts it between its ciphertext, its prefixed
 * JSON message text and its checked plaintext. The companion's encrypt picks a random AES-GCM key
 * and nonce and returns the note together with its ciphertext. body writes the note as prefixed
 * JSON, and parse reads that text back and returns null if any check fails. decrypt verifies the
 * ciphertext's size and digest before opening it with the same associated data. validatePlain then
 * checks the decrypted MP4's metadata.
 */
package com.welrilio.messenger.media

import android.media.MediaMetadataRetriever
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONObject

data class VideoNote(override val id: String, override val messageId: String, override val conversationId: String, override val sender: String, val key: String, val nonce: String, override val sha256: String, override val size: Int, override val durationMs: Int): PlayableVideo {
  /**
   * The key and nonce travel inside this text, so it must go only through a channel that protects
   * the message itself.
   */
  override fun body(): String = PREFIX + JSONObject().put("v", 1).put("id", id).put("message", messageId).put("chat", conversationId).put("sender", sender).put("key", key).put("nonce", nonce).put("sha256", sha256).put("size", size).put("duration", durationMs)
  // Associated data binds the ciphertext to the server, chat, sender, ids and duration of the note.
  private fun aad(server: String): ByteArray = listOf("shumim-video-note-v1:", server.trimEnd('/'), conversationId, sender, messageId, id, "video/mp4", durationMs.toString()).joinToString("\n").toByteArray()
  override fun decrypt(server: String, ciphertext: ByteArray): ByteArray {
    // The size and digest checks run before any cipher work; size counts the 16-byte GCM tag.
    require(ciphertext.size == size && Photo.digest(ciphertext) == sha256)
    // The server must equal the one given to encrypt, apart from trailing slashes, or doFinal
    // throws on the tag check.
    return Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(decode(key, 32), "AES"), GCMParameterSpec(128, decode(nonce, 12))); updateAAD(aad(server)) }.doFinal(ciphertext)
  }
  override fun validatePlain(bytes: ByteArray) {
    val media = MediaMetadataRetriever()
    try {
      media.setDataSource(VoiceDataSource(bytes))
      val measured = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: error("No duration")
      // For example, a declared length of 10000 ms accepts a measured length of 11400 ms but
      // rejects 11600 ms.
      require(measured in 100..MAX_DURATION && abs(measured - durationMs) <= 1_500)
      require(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes")
      // A missing or non-numeric dimension becomes 0, which the range check below rejects.
      val width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
      val height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
      require(width in 1..<1281 && height in 1..<1281)
    } finally { media.release() }
  }
  companion object {
    const val PREFIX = "shumim-video-note-v1:"; const val MAX_DURATION = 60_000; const val FALLBACK = "Видеодырка — обнови shumIM"
    // Decodes base64 and requires the exact length and canonical encoding.
    private fun decode(value: String, bytes: Int): ByteArray = Base64.getDecoder().decode(value).also { require(it.size == bytes && Base64.getEncoder().encodeToString(it) == value) }
    fun encrypt(server: String, chat: String, sender: String, bytes: ByteArray, duration: Int): Pair<VideoNote, ByteArray> {
      // The largest plaintext plus its 16-byte tag still fits the 6_291_456 size limit in parse.
      require(bytes.size in 1..<6_291_440 && duration in 100..MAX_DURATION)
      val random = SecureRandom(); val key = ByteArray(32).also(random::nextBytes); val nonce = ByteArray(12).also(random::nextBytes)
      // sha256 starts empty because the associated data leaves it out; the digest is filled in
      // after encryption.
      val note = VideoNote(UUID.randomUUID().toString(), UUID.randomUUID().toString(), chat, sender, Base64.getEncoder().encodeToString(key), Base64.getEncoder().encodeToString(nonce), "", bytes.size + 16, duration)
      // The raw key array is zeroed even if encryption throws; the base64 copy stays in the note.
      val encrypted = try { Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)); updateAAD(note.aad(server)) }.doFinal(bytes) } finally { key.fill(0) }
      return note.copy(sha256 = Photo.digest(encrypted)) to encrypted
    }
    /**
     * Any parse or check failure inside runCatching becomes null.
     */
    fun parse(body: String): VideoNote? = if (!body.startsWith(PREFIX) || body.length > 2_000) null else runCatching {
      val item = JSONObject(body.removePrefix(PREFIX))
      require(item.getInt("v") == 1)
      // Each id and the sender must be a UUID in canonical lowercase form, so uppercase variants
      // are rejected.
      VideoNote(item.getString("id"), item.getString("message"), item.getString("chat"), item.getString("sender"), item.getString("key"), item.getString("nonce"), item.getString("sha256"), item.getInt("size"), item.getInt("duration")).also { stored ->
        listOf(stored.id, stored.messageId, stored.conversationId, stored.sender).forEach { require(UUID.fromString(it).toString() == it) }
        decode(stored.key, 32); decode(stored.nonce, 12); require(stored.sha256.matches(Regex("[a-f0-9]{64}")) && stored.size in 17..6_291_456 && stored.durationMs in 100..MAX_DURATION)
      }
    }.getOrNull()
  }
}
