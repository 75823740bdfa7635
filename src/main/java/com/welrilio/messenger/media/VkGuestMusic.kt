/*
 * Sends guest audio requests as blocking HTTP POSTs and returns their decoded text.
 * cancellableMusicRequest runs a blocking block on a two-thread daemon pool and links coroutine
 * cancellation to a VkMusicRequestCancellation, which vkGuestRequest attaches to its connection
 * for the call's duration. vkGuestRequest form-encodes the parameters, caps the reply with
 * readLimited, unwraps gzip and lets decodeVkBody pick the charset, while vkAddress can move every
 * request to another base address.
 */
package com.welrilio.messenger.media

import android.net.Uri
import androidx.media3.datasource.DataSpec
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * At most two requests run at once; later submissions wait in the queue.
 */
private val musicRequests = Executors.newFixedThreadPool(2) { runnable ->
    Thread(runnable, "shumim-music-request").apply { isDaemon = true }
}

internal suspend fun <T> cancellableMusicRequest(block: (VkMusicRequestCancellation) -> T): T =
    suspendCancellableCoroutine { continuation ->
        val cancellation = VkMusicRequestCancellation()
        // Results are delivered only while the coroutine is active, so anything finishing after
        // cancellation is dropped rather than resumed twice.
        val future = musicRequests.submit {
            try {
                val value = block(cancellation)
                if (continuation.isActive) continuation.resume(value)
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
        // The shared cancellation object is signalled first, then the future is cancelled with
        // interruption, so a queued task never starts.
        continuation.invokeOnCancellation {
            cancellation.cancel()
            future.cancel(true)
        }
    }

internal fun vkGuestTrackRequest(
    id: String,
    cancellation: VkMusicRequestCancellation? = null,
): String {
    // An optional minus, then two numbers of up to 15 digits without leading zeros joined by an
    // underscore: "-2001_37" passes, while "0_5" and "12" throw.
    require(id.matches(Regex("-?[1-9][0-9]{0,14}_[1-9][0-9]{0,14}")))
    return vkGuestRequest(
        parameters = mapOf(
            "al" to "1",
            "act" to "reload_audios",
            "audio_ids" to id,
        ),
        cancellation = cancellation,
        limit = 512 * 1024,
    )
}

/**
 * [url] itself, or its path on the service the setting messenger.vkUrl names (a stand-in on this
 * machine).
 */
internal fun vkAddress(url: String): String {
    val base = System.getProperty("messenger.vkUrl")?.trim()?.trimEnd('/').orEmpty()
    return if (base.isEmpty()) url else base + URI(url).rawPath
}

/** [spec] fetched from its address as [vkAddress] gives it: a track stream on the setting's service. */
internal fun vkStream(spec: DataSpec): DataSpec = spec.withUri(Uri.parse(vkAddress(spec.uri.toString())))

internal fun vkGuestRequest(
    parameters: Map<String, String>,
    cancellation: VkMusicRequestCancellation?,
    limit: Int,
): String {
    require(limit in 1..(2 * 1024 * 1024))
    val connection = URI(vkAddress("https://vk.com/al_audio.php")).toURL().openConnection() as HttpURLConnection
    try {
        cancellation?.attach(connection)
        // Redirects are not followed, so a 3xx reply fails below as non-200.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty(
            "Content-Type",
            "application/x-www-form-urlencoded; charset=UTF-8",
        )
        connection.setRequestProperty("User-Agent", "shumIM/guest-audio (Android)")
        connection.setRequestProperty("Referer", "https://vk.com/audio")
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
        connection.setRequestProperty("Accept-Encoding", "gzip")

        val body = parameters.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }.toByteArray(Charsets.UTF_8)
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }

        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw VkMusicFailure(uiText(
                R.string.copy_cd0a92d7c059,
                "Не удалось открыть поток. Проверь соединение и попробуй ещё раз",
            ))
        }
        // A gzip body is capped once as raw bytes and again after decoding, so neither stage
        // exceeds the limit.
        val raw = connection.inputStream.use { input -> input.readLimited(limit) }
        val encoding = (connection.contentEncoding ?: "")
            .lowercase(Locale.ROOT)
            .trim()
        val bytes = when (encoding) {
            "", "identity" -> raw
            "gzip" -> GZIPInputStream(ByteArrayInputStream(raw)).use { decoded ->
                decoded.readLimited(limit)
            }
            else -> throw VkMusicFailure(
                uiText(R.string.copy_46341b6a27b7, "Ответ музыки слишком большой"),
            )
        }
        return decodeVkBody(bytes, connection.contentType)
    } finally {
        cancellation?.detach(connection)
        connection.disconnect()
    }
}

private fun InputStream.readLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (output.size() <= limit) {
        // Each read requests at most limit + 1 minus the bytes already held, so reading stops one
        // byte past the cap; with limit 10, an 11th byte means the body is too large.
        val read = read(buffer, 0, minOf(buffer.size, limit + 1 - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    if (output.size() > limit) {
        throw VkMusicFailure(uiText(R.string.copy_46341b6a27b7, "Ответ музыки слишком большой"))
    }
    return output.toByteArray()
}

internal fun decodeVkBody(bytes: ByteArray, contentType: String?): String {
    // A null or any other content type decodes as UTF-8; only a mention of windows-1251, in any
    // case, switches the charset.
    val charset = if ((contentType ?: "").lowercase(Locale.ROOT).contains("windows-1251")) {
        Charset.forName("windows-1251")
    } else {
        Charsets.UTF_8
    }
    return String(bytes, charset)
}
