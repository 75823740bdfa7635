/*
 * Carries an encrypted video message in which one or more renditions share a single AES-GCM
 * ciphertext. encrypt packs the streams behind an eight-byte header and encryptBundle seals them
 * with a fresh key and nonce; body and parse carry the clip's metadata as prefixed JSON. On
 * receipt, decrypt checks size and digest before opening the ciphertext, slices splits the
 * plaintext by the declared rendition byte counts, and playbackBytes and validatePlain work on
 * those slices. The same aad bytes must be rebuilt on both sides, so server, identifiers, duration
 * and rendition layout all have to match.
 */
package com.welrilio.messenger.media

import android.media.MediaMetadataRetriever
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * size is the ciphertext length, which is 24 bytes more than the sum of rendition bytes: an 8-byte
 * header plus a 16-byte GCM tag.
 */
data class VideoClip(
  override val id: String, override val messageId: String, override val conversationId: String, override val sender: String,
  val key: String, val nonce: String, override val sha256: String, override val size: Int, override val durationMs: Int,
  val renditions: List<VideoRendition>,
  val caption: String = "",
) : PlayableVideo {
  /**
   * Serializes every field, including key and nonce, in the shape parse reads back.
   */
  override fun body() = PREFIX + JSONObject().put("v", 1).put("id", id).put("message", messageId).put("chat", conversationId)
    .put("sender", sender).put("key", key).put("nonce", nonce).put("sha256", sha256).put("size", size)
    .put("duration", durationMs).put("caption", caption).put("renditions", JSONArray().apply { renditions.forEach { put(it.json()) } })
  /**
   * Order follows renditions, so an index here is also an index into slices.
   */
  override val qualities get() = renditions.map { it.quality }
  /**
   * Binds the ciphertext to its context: changing any listed field, or a rendition's quality,
   * dimensions or byte count, makes doFinal fail authentication. Trailing slashes on server are
   * ignored. sha256 and size are not included, so encryptBundle can copy in the digest after
   * encrypting without changing these bytes.
   */
  private fun aad(server: String) = listOf(
    "shumim-video-clip-v1:", server.trimEnd('/'), conversationId, sender, messageId, id, durationMs.toString(),
    renditions.joinToString(";") { "${it.quality}:${it.width}:${it.height}:${it.bytes}" },
  ).joinToString("\n").toByteArray()

  override fun decrypt(server: String, ciphertext: ByteArray): ByteArray {
    // Length and digest are checked before any decryption work.
    require(ciphertext.size == size && Photo.digest(ciphertext) == sha256)
    // Key bytes are zeroed even when authentication throws.
    val material = key.decode(32); return try {
      Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(material, "AES"), GCMParameterSpec(128, nonce.decode(12)))
        updateAAD(aad(server))
      }.doFinal(ciphertext)
    } finally { material.fill(0) }
  }
  // Plain layout: magic, rendition count, then each rendition's bytes back to back.
  internal fun slices(plain: ByteArray): List<IntRange> {
    // Example: renditions of 1000 and 500 bytes give a 1508-byte plaintext and size 1524.
    require(plain.size == size - 16 && plain.size >= 8)
    val b = ByteBuffer.wrap(plain); require(b.int == MAGIC && b.int == renditions.size)
    // Continuing the example, the ranges are 8 until 1008 and 1008 until 1508; the final check
    // rejects trailing bytes.
    var at = 8L; return renditions.map { val next = at + it.bytes; require(it.bytes > 0 && next <= plain.size); (at.toInt() until next.toInt()).also { at = next } }.also { require(at == plain.size.toLong()) }
  }
  override fun playbackBytes(server: String, ciphertext: ByteArray, quality: String): ByteArray {
    val index = qualities.indexOf(quality); require(index >= 0)
    val plain = decrypt(server, ciphertext)
    // The whole plaintext is zeroed after the chosen slice is copied out; the returned copy is
    // left to the caller.
    return try { slices(plain)[index].let { plain.copyOfRange(it.first, it.last + 1) } } finally { plain.fill(0) }
  }
  override fun validatePlain(bytes: ByteArray) {
    slices(bytes).forEachIndexed { i, range ->
      val rendition = renditions[i]; val r = MediaMetadataRetriever()
      try {
        r.setDataSource(VideoSliceSource(bytes, range.first, rendition.bytes))
        // Missing or non-numeric metadata becomes 0, which fails the range checks that follow.
        val duration = r.extractMetadata(9)?.toIntOrNull() ?: 0
        // Each rendition must report a duration within 1.5 seconds of the declared one, e.g. 10000
        // declared accepts 8500 through 11500.
        require(duration in 100..MAX_DURATION && abs(duration - durationMs) <= 1_500)
        require(r.extractMetadata(17) == "yes" && r.extractMetadata(12) == "video/mp4")
        val width = r.extractMetadata(18)?.toIntOrNull() ?: 0; val height = r.extractMetadata(19)?.toIntOrNull() ?: 0
        val rotation = r.extractMetadata(24)?.toIntOrNull() ?: 0
        // floorMod also accepts negative multiples of 90, such as -90.
        require(Math.floorMod(rotation, 90) == 0)
        // A quarter-turn rotation swaps the reported width and height.
        val rotated = Math.floorMod(rotation, 180) == 90
        val direct = (if (rotated) height else width) == rendition.width && (if (rotated) width else height) == rendition.height
        // When rotated, dimensions are accepted in either order.
        require(direct || (rotated && width == rendition.width && height == rendition.height))
      } finally { r.release() }
    }
  }

  companion object {
    const val PREFIX = "shumim-video-clip-v1:"; const val FALLBACK = "Видео — обнови shumIM"
    const val MAX_BYTES = 20_971_536; const val MAX_DURATION = 180_000; private const val MAGIC = 0x53564D31

    /**
     * Any JSON error or failed require inside runCatching makes the result null.
     */
    fun parse(body: String) = if (!body.startsWith(PREFIX) || body.length > 4000) null else runCatching {
      val p = JSONObject(body.removePrefix(PREFIX)); require(p.getInt("v") == 1); val renditions = p.getJSONArray("renditions")
      require(renditions.length() in 1..3); VideoClip(
        p.getString("id"), p.getString("message"), p.getString("chat"), p.getString("sender"), p.getString("key"),
        p.getString("nonce"), p.getString("sha256"), p.getInt("size"), p.getInt("duration"),
        (0 until renditions.length()).map { val r = renditions.getJSONObject(it); VideoRendition(r.getString("quality"), r.getInt("width"), r.getInt("height"), r.getInt("bytes")) },
        p.optString("caption"),
      ).also {
        // Round-tripping demands canonical lowercase UUID text.
        listOf(it.id, it.messageId, it.conversationId, it.sender).forEach { v -> require(UUID.fromString(v).toString() == v) }
        it.key.decode(32); it.nonce.decode(12); require(Regex("[a-f0-9]{64}").matches(it.sha256))
        require(it.size in 25..MAX_BYTES && it.durationMs in 100..MAX_DURATION && it.caption.length <= 2000)
        // Qualities must be unique and drawn from the three allowed names.
        require(it.renditions.map { r -> r.quality }.distinct().size == it.renditions.size && it.renditions.all { rendition -> rendition.quality in setOf("hd", "sd", "original") && rendition.width in 1..4096 && rendition.height in 1..4096 && rendition.width.toLong() * rendition.height <= 8_847_360L && rendition.bytes in 1..MAX_BYTES })
        // Ties the declared size to the layout slices and decrypt expect.
        require(it.renditions.sumOf { rendition -> rendition.bytes.toLong() } + 24 == it.size.toLong())
      }
    }.getOrNull()

    fun encrypt(server: String, chat: String, sender: String, streams: List<Pair<VideoRendition, ByteArray>>, duration: Int, caption: String = ""): Pair<VideoClip, ByteArray> {
      val payloadSize = streams.sumOf { (_, bytes) -> bytes.size.toLong() } + 8
      // The upper bound leaves room for the 16-byte tag so the ciphertext stays within MAX_BYTES.
      require(payloadSize in 9L..MAX_BYTES - 16L && streams.size in 1..3)
      val payload = ByteBuffer.allocate(payloadSize.toInt()).putInt(MAGIC).putInt(streams.size)
      // Declared byte counts must equal the actual streams, or slices would cut at the wrong
      // offsets.
      streams.forEach { (rendition, bytes) -> require(rendition.bytes == bytes.size); payload.put(bytes) }
      val plain = payload.array(); return try { encryptBundle(server, chat, sender, plain, duration, streams.map { it.first }, caption) } finally { plain.fill(0) }
    }
    internal fun encryptBundle(server: String, chat: String, sender: String, plain: ByteArray, duration: Int, versions: List<VideoRendition>, caption: String): Pair<VideoClip, ByteArray> {
      val material = ByteArray(32).also(SecureRandom()::nextBytes); val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
      val clip = VideoClip(UUID.randomUUID().toString(), UUID.randomUUID().toString(), chat, sender, Base64.getEncoder().encodeToString(material), Base64.getEncoder().encodeToString(nonce),
        "0".repeat(64), plain.size + 16, duration, versions, caption).also { require(parse(it.body()) != null); it.slices(plain) }
      val out = try { Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(material, "AES"), GCMParameterSpec(128, nonce)); updateAAD(clip.aad(server))
      }.doFinal(plain) } finally { material.fill(0) }
      // The returned clip carries the digest of the ciphertext that decrypt later checks.
      return clip.copy(sha256 = Photo.digest(out)) to out
    }
    /**
     * Re-encoding must reproduce the input exactly, so only canonical Base64 of the given length
     * passes.
     */
    private fun String.decode(size: Int) = Base64.getDecoder().decode(this).also { require(it.size == size && Base64.getEncoder().encodeToString(it) == this) }
  }
}
