/*
 * Sends text-style capability and rewrite requests to one server endpoint and checks both the
 * inputs and the JSON replies. The constructor checks the server URL once and fixes the endpoint.
 * Both public calls go through request(), which runs a blocking HttpURLConnection on the IO
 * dispatcher inside a cancellable coroutine bounded by deadlineMillis. Every failure reaches the
 * caller as a TextStyleHttpException carrying a TextStyleFailure reason. Only activeConnection is
 * shared between the worker and the cancellation handler, so a cancelled caller can disconnect the
 * socket while it is blocked.
 */
package com.welrilio.messenger.network

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The credential supplier is called again on every request, and connect can be replaced to supply
 * a different connection factory.
 */
class TextStyleHttp(
    serverUrl: String,
    private val credential: () -> DeviceCredential?,
    allowLoopback: Boolean = false,
    private val connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val deadlineMillis: Long = 25_000,
) {
    private val endpoint: URL

    init {
        val uri = URI(serverUrl.trimEnd('/'))
        // The endpoint path is appended as plain text, so user info, a query or a fragment would
        // put it in the wrong part of the URL.
        require(uri.userInfo == null && uri.query == null && uri.fragment == null)
        // Plain http is accepted only when allowLoopback is set and the host is one of the listed
        // names; URI reports IPv6 hosts with their brackets.
        require(
            uri.scheme == "https" ||
                (allowLoopback && uri.scheme == "http" && uri.host in setOf("", "localhost", "[::1]")),
        )
        require(!uri.host.isNullOrBlank())
        // Given "/api/v1", splitting gives ["", "api", "v1"] and drop(1) leaves ["api", "v1"]. An
        // empty segment from "//" fails the one-or-more regex, and "." or ".." segments are
        // refused.
        require((uri.rawPath ?: "").isEmpty() || uri.rawPath.split('/').drop(1).all { it.matches(Regex("[A-Za-z0-9-._~!${'$'}&'()*+,;=:@%]+")) && it != "." && it != ".." })
        endpoint = URI("${uri.toASCIIString()}/v2/me/text-style").toURL()
        // Keeps each request bounded to at most 25 seconds.
        require(deadlineMillis in 1..25_000)
    }

    suspend fun capabilities(): TextStyleCapability = try {
        val value = request("GET", null)
        when {
            // An explicit false is a valid answer, while any other value except true, or a
            // provider mismatch, is treated as malformed.
            value.opt("available") == false -> TextStyleCapability(false)
            value.opt("available") != true || value.opt("provider") != PROVIDER -> invalid()
            else -> {
                // A safe cast, so a missing, string or fractional value is rejected rather than
                // coerced.
                val maxInput = value.opt("maxInputChars") as? Int ?: invalid()
                val maxOutput = value.opt("maxOutputChars") as? Int ?: invalid()
                val styles = value.optJSONArray("styles") ?: invalid()
                if (maxInput !in 1..MAX_INPUT || maxOutput !in 1..MAX_OUTPUT || styles.length() !in 1..STYLES.size) invalid()
                TextStyleCapability(
                    true,
                    PROVIDER,
                    (0 until styles.length()).map { styles.opt(it) as? String ?: invalid() }.also {
                        // Duplicate style names or names outside STYLES make the whole reply
                        // invalid.
                        if (it.distinct().size != it.size || it.any { style -> style !in STYLES }) invalid()
                    },
                    maxInput,
                    maxOutput,
                )
            }
        }
    } catch (error: TextStyleHttpException) {
        // UNAVAILABLE comes from a 404, a redirect or the unavailable error code, and is reported
        // as "not available" instead of an error; other failures propagate.
        if (error.reason == TextStyleFailure.UNAVAILABLE) TextStyleCapability(false) else throw error
    }

    suspend fun rewrite(
        text: String,
        style: String,
        language: String? = null,
        customInstruction: String? = null,
    ): String {
        // Length is counted in UTF-16 chars, not bytes, and is checked before any network work.
        if (text.isBlank() || text.length > MAX_INPUT || style !in STYLES) invalid()
        if (language != null && language !in setOf("ru", "en")) invalid()
        // Only "custom" takes an instruction, which must be non-blank and at most 1,000 chars;
        // every other style must leave it null.
        if (style == "custom") {
            if (customInstruction.isNullOrBlank() || customInstruction.length > 1_000) invalid()
        } else if (customInstruction != null) {
            invalid()
        }
        val request = JSONObject()
            .put("text", text)
            .put("style", style)
        language?.let { request.put("language", it) }
        customInstruction?.let { request.put("customInstruction", it) }
        val value = request("POST", request)
        // The reply must echo the same provider and style, or it is rejected.
        if (value.opt("provider") != PROVIDER || value.opt("style") != style) invalid()
        return (value.opt("text") as? String)?.takeIf { it.isNotBlank() && it.length <= MAX_OUTPUT } ?: invalid()
    }

    // withTimeoutOrNull returns null once the deadline passes, and that null becomes TIMEOUT.
    private suspend fun request(method: String, body: JSONObject?): JSONObject =
        withTimeoutOrNull(deadlineMillis) {
            suspendCancellableCoroutine<JSONObject> { continuation ->
                val activeConnection = AtomicReference<HttpURLConnection?>()
                // Disconnecting from the cancellation handler unblocks a worker stuck in connect
                // or read.
                continuation.invokeOnCancellation { runCatching { activeConnection.get()?.disconnect() } }
                Dispatchers.IO.dispatch(continuation.context, Runnable {
                    // The isActive checks between blocking steps stop work early once the caller
                    // has gone; the CancellationException passes through unwrapped.
                    if (!continuation.isActive) return@Runnable
                    var requestBytes: ByteArray? = null
                    var connection: HttpURLConnection? = null
                    val result = try {
                        val account = credential() ?: throw TextStyleHttpException(TextStyleFailure.UNAUTHORIZED)
                        if (!continuation.isActive) throw CancellationException()
                        requestBytes = body?.toString()?.toByteArray(Charsets.UTF_8)
                        // The serialized body is size-checked before any connection is opened.
                        if (requestBytes?.size ?: 0 > MAX_REQUEST_BYTES) invalid()
                        connection = connect(endpoint).also { activeConnection.set(it) }
                        if (!continuation.isActive) throw CancellationException()
                        connection!!.apply {
                            requestMethod = method
                            // Redirects are not followed; a 3xx status is later mapped to
                            // UNAVAILABLE.
                            instanceFollowRedirects = false
                            useCaches = false
                            // Socket timeouts are capped by the deadline: 25,000 gives 10,000 and
                            // 20,000, while 5,000 gives 5,000 for both.
                            connectTimeout = minOf(10_000L, deadlineMillis).toInt()
                            readTimeout = minOf(20_000L, deadlineMillis).toInt()
                            setRequestProperty("Accept", "application/json")
                            setRequestProperty("X-ShumIM-Text-Style-Version", "2")
                            setRequestProperty("Cache-Control", "no-store")
                            setRequestProperty("Authorization", account.authorizationHeader)
                            requestBytes?.let {
                                doOutput = true
                                // Fixed-length mode sends the exact byte count instead of
                                // buffering or chunking the body.
                                setFixedLengthStreamingMode(it.size)
                                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                            }
                        }
                        if (!continuation.isActive) throw CancellationException()
                        if (requestBytes != null) connection!!.outputStream.use { it.write(requestBytes!!) }
                        val status = connection!!.responseCode
                        if (!continuation.isActive) throw CancellationException()
                        if (status in 300..399) throw TextStyleHttpException(TextStyleFailure.UNAVAILABLE)
                        // Error statuses read errorStream, which may be null; a missing stream
                        // becomes an empty body.
                        val bytes = (if (status in 200..299) connection!!.inputStream else connection!!.errorStream)
                            ?.use { input ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(4096)
                                while (true) {
                                    if (!continuation.isActive) throw CancellationException()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // Reads stop with INVALID as soon as the total would exceed
                                    // 98,304 bytes.
                                    if (output.size() + read > MAX_RESPONSE_BYTES) invalid()
                                    output.write(buffer, 0, read)
                                }
                                output.toByteArray()
                            } ?: ByteArray(0)
                        if (!continuation.isActive) throw CancellationException()
                        val value = try {
                            // Strict decoding makes invalid UTF-8 throw, so it is handled like
                            // unparsable JSON.
                            JSONObject(Charsets.UTF_8.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                .decode(ByteBuffer.wrap(bytes)).toString())
                        } catch (error: Exception) {
                            // A 2xx reply that does not parse is INVALID; for an error status, the
                            // failure is chosen from the status alone.
                            if (status in 200..299) invalid()
                            throw TextStyleHttpException(statusFailure(status, null))
                        } finally {
                            bytes.fill(0)
                        }
                        if (status !in 200..299) {
                            // An error reply that does parse may carry an "error" code that
                            // refines the mapping.
                            throw TextStyleHttpException(statusFailure(status, value.opt("error") as? String))
                        }
                        Result.success(value)
                    } catch (error: Exception) {
                        // TextStyleHttpException and CancellationException are kept as they are;
                        // socket timeouts become TIMEOUT and anything else becomes NETWORK.
                        Result.failure(
                            when (error) {
                                is TextStyleHttpException -> error
                                is SocketTimeoutException -> TextStyleHttpException(TextStyleFailure.TIMEOUT)
                                is CancellationException -> error
                                else -> TextStyleHttpException(TextStyleFailure.NETWORK)
                            },
                        )
                    } finally {
                        // Wipe the request body and drop the connection on every outcome.
                        requestBytes?.fill(0)
                        // Cleared before disconnecting, so a later cancellation has no connection
                        // left to touch.
                        activeConnection.set(null)
                        runCatching { connection?.disconnect() }
                    }
                    // If the caller was cancelled or timed out meanwhile, the result is dropped.
                    if (continuation.isActive) continuation.resumeWith(result)
                })
            }
        } ?: throw TextStyleHttpException(TextStyleFailure.TIMEOUT)

    // Checks run top to bottom, so a 401 carrying "text_style_quota" is UNAUTHORIZED, a 500
    // carrying it is QUOTA, and a 500 with no code is NETWORK.
    private fun statusFailure(status: Int, code: String?): TextStyleFailure = when {
        status in setOf(401, 403) -> TextStyleFailure.UNAUTHORIZED
        status == 429 || code == "text_style_quota" -> TextStyleFailure.QUOTA
        status in setOf(408, 504) || code == "text_style_timeout" -> TextStyleFailure.TIMEOUT
        status == 404 || code == "text_style_unavailable" -> TextStyleFailure.UNAVAILABLE
        code in setOf("text_style_wrong_language", "text_style_incomplete", "text_style_invalid_result") ||
            status in setOf(400, 413, 422) -> TextStyleFailure.INVALID
        else -> TextStyleFailure.NETWORK
    }

    private fun invalid(): Nothing = throw TextStyleHttpException(TextStyleFailure.INVALID)

    // MAX_INPUT and MAX_OUTPUT count chars, while the two byte limits bound the raw request and
    // response bodies.
    private companion object {
        const val PROVIDER = "yandex_ai_studio"
        const val MAX_INPUT = 6_000
        const val MAX_OUTPUT = 12_000
        const val MAX_RESPONSE_BYTES = 96 * 1024
        const val MAX_REQUEST_BYTES = 48 * 1024
        val STYLES = setOf("concise", "friendly", "formal", "humorous", "poetic", "epic", "rock", "biblical", "nervous", "scientific", "custom")
    }
}
