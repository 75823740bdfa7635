/*
 * Builds, serializes, parses and decrypts an encrypted playlist attachment, which travels in a
 * message body as JSON after a fixed prefix. encrypt encodes a PlaylistManifest and checks it
 * against a header with a fresh random key and nonce. It then seals the manifest with AES-GCM
 * bound to associated data and records the ciphertext digest. parse is the strict inverse of
 * body(). On receipt, decrypt checks size and digest before opening the ciphertext, and manifest
 * checks the decoded tracks against the header.
 */
package com.welrilio.messenger.media

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

data class PlaylistAttachment(
    override val id: String,
    override val messageId: String,
    override val conversationId: String,
    override val sender: String,
    val key: String,
    val nonce: String,
    override val sha256: String,
    override val size: Int,
    val name: String,
    val count: Int
) : ProtectedAttachment {

    /**
     * parse accepts only this exact key set, so a field added here must also be added to the set
     * in parse.
     */
    override fun body(): String = "$PREFIX${JSONObject()
        .put("v", 1).put("id", id).put("message", messageId)
        .put("chat", conversationId).put("sender", sender).put("key", key).put("nonce", nonce)
        .put("sha256", sha256).put("size", size).put("name", name).put("count", count)}"

    // Associated data binds the ciphertext to the server, chat, sender, message and playlist header.
    private fun aad(server: String): ByteArray = listOf(
        PREFIX,
        server.trimEnd('/'),
        conversationId,
        sender,
        messageId,
        id,
        name,
        count.toString()
    ).joinToString("\n").toByteArray(Charsets.UTF_8)

    override fun decrypt(server: String, ciphertext: ByteArray): ByteArray {
        // Size and digest are checked on the raw ciphertext before any decryption; a mismatch
        // throws IllegalArgumentException.
        require(ciphertext.size == size && Photo.digest(ciphertext) == sha256)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(decode(key, 32), "AES"),
            GCMParameterSpec(128, decode(nonce, 12))
        )
        // The associated data must come from the same header and server used in encrypt, or
        // doFinal fails tag verification.
        cipher.updateAAD(aad(server))
        return cipher.doFinal(ciphertext)
    }

    /**
     * The name and track count must equal the header's. Each track that carries a music attachment
     * must share this chat, sender and message, must not reuse this playlist's id, and must not be
     * a listen attachment.
     */
    fun manifest(bytes: ByteArray): PlaylistManifest = PlaylistManifest.decode(bytes).also { manifest ->
        require(manifest.name == name && manifest.tracks.size == count)
        manifest.tracks.mapNotNull(MusicSelection::music).forEach { attachment ->
            require(
                attachment.conversationId == conversationId &&
                    attachment.sender == sender &&
                    attachment.messageId == messageId &&
                    attachment.id != id &&
                    !attachment.listen
            )
        }
    }

    override fun validatePlain(bytes: ByteArray) {
        manifest(bytes)
    }

    companion object {
        const val PREFIX = "shumim-playlist-v1:"
        const val FALLBACK = "Плейлист — обнови shumIM"

        /**
         * Any exception from the checks below becomes null through getOrNull.
         */
        fun parse(body: String): PlaylistAttachment? = runCatching {
            if (!body.startsWith(PREFIX) || body.length > 2_000) return@runCatching null

            val json = playlistJson(body.removePrefix(PREFIX))
            require(
                json.keys().asSequence().toSet() ==
                    setOf("v", "id", "message", "chat", "sender", "key", "nonce", "sha256", "size", "name", "count")
            )
            // get returns the raw value, so a string "1" fails this equality.
            require(json.get("v") == 1)
            PlaylistAttachment(
                json.getString("id"),
                json.getString("message"),
                json.getString("chat"),
                json.getString("sender"),
                json.getString("key"),
                json.getString("nonce"),
                json.getString("sha256"),
                json.getInt("size"),
                json.getString("name"),
                json.getInt("count")
            ).also {
                // fromString accepts uppercase, but toString gives lowercase, so only the
                // canonical form passes.
                listOf(it.id, it.messageId, it.conversationId, it.sender).forEach { value ->
                    require(UUID.fromString(value).toString() == value)
                }
                // getInt would coerce a numeric string, so comparing raw values rejects a size
                // written as "40".
                require(json.get("size") == it.size && json.get("count") == it.count)
                // size counts the 16-byte tag, so 17 means at least one plaintext byte; the upper
                // bound is 16,777,232.
                require(it.size in 17..(1 shl 24) + 16 && it.count in 0..10_000)
                require(it.name == ShumotekaCatalog.playlistName(it.name))
                require(it.sha256.matches(Regex("[a-f0-9]{64}")))
                // Called only to throw unless key and nonce are canonical Base64 of 32 and 12
                // bytes.
                decode(it.key, 32)
                decode(it.nonce, 12)
            }
        }.getOrNull()

        fun encrypt(
            server: String,
            chat: String,
            sender: String,
            message: String,
            manifest: PlaylistManifest
        ): Pair<PlaylistAttachment, ByteArray> {
            val plaintext = manifest.encode()
            val random = SecureRandom()
            val key = ByteArray(32).also(random::nextBytes)
            val nonce = ByteArray(12).also(random::nextBytes)
            // sha256 stays empty until after encryption; 1,000 plaintext bytes give size 1,016.
            val skeleton = PlaylistAttachment(
                UUID.randomUUID().toString(), message, chat, sender, encode(key), encode(nonce), "",
                plaintext.size + 16, manifest.name, manifest.tracks.size
            )
            return try {
                skeleton.validatePlain(plaintext)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                cipher.updateAAD(skeleton.aad(server))
                val ciphertext = cipher.doFinal(plaintext)
                val attachment = skeleton.copy(sha256 = Photo.digest(ciphertext))
                // Any header that parse would reject makes encrypt throw instead of returning it.
                require(parse(attachment.body()) == attachment)
                attachment to ciphertext
            } finally {
                // Runs on success or failure; the attachment keeps the key only as Base64 text.
                plaintext.fill(0)
                key.fill(0)
            }
        }

        private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        /**
         * Re-encoding rejects non-canonical input such as Base64 without padding.
         */
        private fun decode(value: String, size: Int): ByteArray =
            Base64.getDecoder().decode(value).also { require(it.size == size && encode(it) == value) }
    }
}
