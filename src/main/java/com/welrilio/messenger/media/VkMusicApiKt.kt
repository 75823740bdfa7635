/*
 * Performs the raw HTTP exchange for the music API. Only two method names are accepted. Parameters
 * are form-encoded and POSTed with redirects disabled, a 10 s connect timeout and a 15 s read
 * timeout. Any non-200 status or an oversized body raises VkMusicFailure, the body is parsed as
 * JSON, and the connection is disconnected on every path.
 */
@file:JvmName("VkMusicApiKt")

package com.welrilio.messenger.media

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/**
 * For example, a 19-character token or one containing a space is rejected.
 */
internal fun validVkToken(value: String): Boolean =
    value.matches(Regex("[A-Za-z0-9._~+/-]{20,4096}"))

internal fun vkMusicRequest(method: String, parameters: Map<String, String>): JSONObject {
    // Any other method throws before a URL is built, so the path can only take these two values.
    require(method == "audio.search" || method == "audio.getById")
    val connection = (URI("https://api.vk.com/method/$method").toURL().openConnection() as HttpURLConnection)
    try {
        // A redirect is not followed, and its 3xx status fails the 200 check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        connection.setRequestProperty("User-Agent", "shumIM-private-music-test/1")
        val body = parameters.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
        if (connection.responseCode != 200) throw VkMusicFailure(uiText(R.string.copy_f666858a5592, "Музыкальный сервис временно не отвечает. Попробуй позже"))
        // Stop reading once the body exceeds the size cap
        val raw = connection.inputStream.use { input -> ByteArrayOutputStream().also { output ->
            val buffer = ByteArray(8_192)
            // The check comes before each read, so one read may overshoot the cap. At exactly
            // 524288 bytes followed by end of stream, the body is accepted, while any further data
            // pushes the size past the cap and it is rejected below.
            while (output.size() <= 512 * 1024) {
                val count = input.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
            }
        }.toByteArray() }
        if (raw.size > 512 * 1024) throw VkMusicFailure(uiText(R.string.copy_8d7b3a549b8d, "Ответ музыкального сервиса слишком большой"))
        // Decodes as UTF-8. Malformed JSON throws JSONException, not VkMusicFailure.
        return JSONObject(raw.decodeToString())
    } finally {
        connection.disconnect()
    }
}
