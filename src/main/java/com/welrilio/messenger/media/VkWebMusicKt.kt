/*
 * Helpers that check VK login URLs, build endpoint URLs and perform the HTTP exchange for music
 * requests. vkWebMusicRequest builds the URL with vkWebMusicUrl and waits on VkWebRequestPacing.
 * It then sends the host's cookie, and for any endpoint but track it posts a form body. It maps
 * status codes to VkMusicFailure, reads the body under a size cap and decodes it with the response
 * content type. The optional cancellation handle is attached to the connection for the whole
 * exchange and detached in finally.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Locale

/**
 * Any exception while parsing the URI yields false instead of propagating.
 */
internal fun isVkCertificatePortal(value: String): Boolean = runCatching {
    URI(value).host?.lowercase(Locale.ROOT)?.trimEnd(*charArrayOf())
        ?.split(*charArrayOf())
        ?.contains("mincifry-cert") == true
}.getOrDefault(false)

internal fun allowedVkLoginUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    val host = uri.host?.lowercase(Locale.ROOT)
    // Only https URLs on the default port or 443 with no user info pass, and certificate portal
    // hosts are excluded first.
    uri.scheme == "https" &&
        !isVkCertificatePortal(value) &&
        uri.userInfo == null &&
        uri.port in setOf(-1, 443) &&
        host != null &&
        (host == "" || host.endsWith("") || host == "" || host.endsWith(""))
}.getOrDefault(false)

internal fun vkMusicPageOrigin(value: String): String? = runCatching {
    // The origin is the lowercased host, and it is returned only when the URL passes
    // allowedVkLoginUrl and the host is one of MUSIC_HOSTS; otherwise the result is null.
    URI(value).host?.lowercase(Locale.ROOT)?.takeIf { allowedVkLoginUrl(value) && it in VkWebSession.MUSIC_HOSTS }
}.getOrNull()

internal fun vkWebMusicUrl(session: VkWebSession, request: VkWebRequest): String {
    require(session.valid())
    val domain = requireNotNull(session.musicDomain())
    // Unknown endpoint names throw IllegalStateException.
    return when (request.endpoint) {
        "track" -> request.fields.getValue("").also { require(Regex("").matches(it)) }
            .let { "https://m.$domain/audio$it" }
        "search" -> "https://$domain" + ""
        "reload" -> "https://m.$domain/audio"
        else -> error("Unknown VK operation")
    }
}

internal fun vkWebMusicRequest(
    session: VkWebSession,
    request: VkWebRequest,
    cancellation: VkMusicRequestCancellation? = null,
): String {
    require(session.valid())
    val url = vkWebMusicUrl(session, request)
    // Pacing is entered per endpoint name before any connection is opened.
    VkWebRequestPacing.enter(request.endpoint)
    val uri = URI(url)
    // The cookie is looked up by the exact host of the built URL, so an m. subdomain URL needs its
    // own cookie entry.
    val cookie = session.cookies[uri.host]
        ?: throw VkMusicFailure(uiText(R.string.copy_9df81cbfe918, "Сессия подключения истекла"))
    return (uri.toURL().openConnection() as HttpURLConnection).run {
        try {
            cancellation?.attach(this)
            // Redirects are not followed, so any 3xx response reaches the status check below and
            // fails.
            instanceFollowRedirects = false
            connectTimeout = 20_000
            readTimeout = 30_000
            setRequestProperty("Cookie", cookie)
            setRequestProperty("User-Agent", session.userAgent)
            setRequestProperty("Referer", "https://m.${session.musicDomain()}/audio")
            // track is sent as a GET with no body, and every other endpoint is a form-encoded
            // POST.
            if (request.endpoint != "track") {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                val body = request.fields.entries.joinToString("&") { (key, value) ->
                    URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
                }.toByteArray(Charsets.UTF_8)
                // The fixed length equals the encoded byte count, so the body streams without
                // buffering.
                setFixedLengthStreamingMode(body.size)
                outputStream.use { output -> output.write(body) }
            }
            val code = responseCode
            // 3xx, 401 and 403 all map to the same confirmation message.
            if (code in 300..399 || code == 401 || code == 403) {
                throw VkMusicFailure(uiText(R.string.copy_739675116191, "Доступ к этому треку требует подтверждения. Попробуй другой трек"))
            }
            if (code == 429) {
                throw VkMusicFailure(uiText(R.string.copy_d30b502f4109, "Слишком много запросов. Попробуй немного позже"))
            }
            if (code != 200) {
                throw VkMusicFailure(uiText(R.string.copy_097ca5afef73, "Музыкальный сервис временно не отвечает. Попробуй позже"))
            }
            val body = inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val bytes = ByteArray(8 * 1024)
                // The size is checked before each read, so output can overshoot the limit by up to
                // one 8 KiB chunk, for example 2,097,152 plus 8,192 gives 2,105,344 bytes.
                while (output.size() <= 2 * 1024 * 1024) {
                    val read = input.read(bytes)
                    if (read < 0) break
                    output.write(bytes, 0, read)
                }
                output.toByteArray()
            }
            // Exactly 2 MiB is accepted, and anything above it is rejected.
            if (body.size > 2 * 1024 * 1024) {
                throw VkMusicFailure(uiText(R.string.copy_8d7b3a549b8d, "Ответ музыкального сервиса слишком большой"))
            }
            decodeVkBody(body, contentType)
        } finally {
            // This runs on success and on every failure, and cancellation is detached before the
            // connection is closed.
            cancellation?.detach(this)
            disconnect()
        }
    }
}
