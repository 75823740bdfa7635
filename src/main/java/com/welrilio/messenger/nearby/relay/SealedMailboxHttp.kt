/*
 * Sends JSON requests to one HTTPS relay server, one at a time, with size limits, cancellation and
 * a 30-second overall budget. `post` and `credential` check the method, path and body size, then
 * hand off to `request`. `request` registers a `Request` as `active` under `lock`, opens the
 * connection, writes the body, reads a capped response, decodes it as strict UTF-8 and turns any
 * non-2xx status into a `SealedMailbox.Failure`. `close` and `cancelPending` can run on another
 * thread: they mark the active `Request` cancelled and disconnect it, so the blocked call ends
 * with a `CancellationException`. After `close`, every new request fails.
 */
package com.welrilio.messenger.nearby.relay

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * `open` and `elapsed` can be injected; `elapsed` must return milliseconds, because the budget
 * check compares it against 30,000.
 */
internal class SealedMailboxHttp(
    server: String,
    private val authorization: () -> String,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000 },
) : SealedMailbox.Wire, AutoCloseable {
    // Computed at construction, so an unacceptable server string throws there rather than on the
    // first request.
    private val base = baseUrl(server)
    private val lock = Any()
    // At most one request is in flight; `request` sets this, and its finally block clears it.
    private var active: Request? = null
    // Set only by `close` and never reset, so a closed instance cannot be reused.
    private var closed = false

    companion object {
        /**
         * Accepts only an https URI that has a host and no user info, query or fragment, and whose
         * path passes the segment checks; otherwise `require` throws `IllegalArgumentException`.
         */
        internal fun baseUrl(server: String): String {
            val url = URI(server)
            val path = url.rawPath.orEmpty()
            require(
                url.scheme == "https" && !url.host.isNullOrBlank() &&
                    url.rawUserInfo == null && url.rawQuery == null && url.rawFragment == null &&
                    (path.isEmpty() || path == "/" ||
                        (Regex("").matches(path) &&
                            path.split(*charArrayOf()).none { it == "." || it == ".." }))
            )
            // `toASCIIString` percent-encodes non-ASCII characters; each request path is appended
            // to this string.
            return url.toASCIIString().trimEnd(*charArrayOf())
        }
    }

    override fun post(
        operation: SealedMailbox.Operation,
        body: String,
        current: () -> Unit,
    ): String {
        val bytes = body.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters, so "é" counts as two.
        require(bytes.size in 2..operation.requestBytes)
        return request("POST", "/v2/nearby-relay/sealed/mailbox/${operation.path}", bytes, operation.responseBytes, current)
    }

    // Allows only four fixed method/path pairs: the GET has no body, and each POST must carry 2 to
    // 6,500 bytes. Responses are capped at 12,000 bytes.
    fun credential(
        method: String,
        path: String,
        body: String?,
        current: () -> Unit,
    ): String {
        val bytes = body?.toByteArray(Charsets.UTF_8)
        require(
            (method == "GET" && path == "/v2/nearby-relay/sealed/authority" && bytes == null) ||
                (method == "POST" && path in setOf(
                    "/v2/nearby-relay/sealed/identity",
                    "/v2/nearby-relay/sealed/permits",
                    "/v2/nearby-relay/sealed/revoke",
                ) && bytes != null && bytes.size in 2..<6_501),
        )
        return request(method, path, bytes, 12_000, current)
    }

    override fun close() {
        val request = synchronized(lock) {
            closed = true
            active
        }
        // The disconnect runs outside `lock`, so a slow disconnect never blocks another thread
        // that needs `lock`.
        request?.disconnect(cancel = true)
    }

    // Cancels only the current request; unlike `close`, the instance stays usable.
    fun cancelPending() {
        val request = synchronized(lock) { active }
        request?.disconnect(cancel = true)
    }

    private fun request(
        method: String,
        path: String,
        payload: ByteArray?,
        responseLimit: Int,
        current: () -> Unit,
    ): String {
        val request = Request()
        // Fails fast with `IllegalStateException` when closed or when another request is active;
        // calls are never queued.
        synchronized(lock) {
            check(!closed) { "Sealed mailbox closed" }
            check(active == null) { "Mailbox request already active" }
            active = request
        }
        // The 30,000 ms budget covers the whole exchange, on top of the per-call connect and read
        // timeouts.
        val started = elapsed()
        try {
            // Aborts when the request was cancelled or the overall time budget has run out.
            fun check() {
                // The caller's `current()` runs between two cancellation checks, so a cancel that
                // lands while it runs is still noticed.
                request.checkCurrent()
                current()
                request.checkCurrent()
                if (elapsed() - started >= 30_000) {
                    throw SealedMailbox.Failure(null, retryable = true, code = "request_timeout")
                }
            }
            return runCatching {
                check()
                val connection = open(URL("$base$path"))
                // Attached right after opening so a concurrent cancel can disconnect it; if the
                // cancel came first, `attach` disconnects the connection and throws.
                request.attach(connection)
                check()
                connection.requestMethod = method
                // Redirects are not followed, so a 3xx status ends up as a `Failure`.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                if (payload != null) {
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(payload.size)
                }
                connection.setRequestProperty("Authorization", authorization())
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                // Asks for an unencoded body so the byte limits apply to the raw response.
                connection.setRequestProperty("Accept-Encoding", "identity")
                connection.setRequestProperty("Cache-Control", "no-store")
                check()
                if (payload != null) {
                    connection.outputStream.use { output ->
                        var offset = 0
                        // Writes in chunks of up to 4,096 bytes, with a check before each one. A
                        // 6,500-byte body goes out as 4,096 and then 2,404.
                        while (offset < payload.size) {
                            check()
                            val count = minOf(4_096, payload.size - offset)
                            output.write(payload, offset, count)
                            offset += count
                        }
                    }
                }
                check()
                // This may block on the network; transport errors surface as `IOException`.
                val status = connection.responseCode
                check()
                val reportable = status in 200..299
                // Error bodies are capped at 4,096 bytes and cut short there rather than rejected.
                val limit = if (reportable) responseLimit else 4_096
                val body = (if (reportable) connection.inputStream else connection.errorStream)?.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4_096)
                    while (true) {
                        check()
                        val read = input.read(buffer)
                        check()
                        if (read < 0) break
                        // Checked before writing, so the buffer never passes the limit. With a
                        // 12,000-byte limit, 10,240 held plus 4,096 read is 14,336, which fails a
                        // 2xx response.
                        if (output.size() + read > limit) {
                            if (reportable) {
                                throw SealedMailbox.Failure(status, retryable = false, code = "invalid_response")
                            } else {
                                break
                            }
                        }
                        output.write(buffer, 0, read)
                    }
                    // Decoding is strict: malformed bytes make a 2xx response `invalid_response`,
                    // and for an error response they give "".
                    try {
                        Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(output.toByteArray()))
                            .toString()
                    } catch (error: CharacterCodingException) {
                        if (reportable) throw SealedMailbox.Failure(
                            status,
                            retryable = false,
                            code = "invalid_response",
                            cause = error,
                        )
                        ""
                    }
                }.orEmpty()
                if (!reportable) {
                    // The code is kept only when the body is JSON with a string "error" field that
                    // also passes the pattern; otherwise it is null.
                    val error = runCatching { JSONObject(body).get("error") as? String }.getOrNull()
                        ?.takeIf { it.matches(Regex("")) }
                    throw SealedMailbox.Failure(
                        status,
                        retryable = status == 408 || status == 429 || status >= 500,
                        authenticationRequired = status == 401,
                        code = error,
                    )
                }
                check()
                body
            }.getOrElse { error ->
                request.checkCurrent()
                // `checkCurrent` runs first, so a request that was cancelled surfaces as
                // `CancellationException` even when the disconnect caused an `IOException`. Other
                // `IOException`s become retryable `Failure`s with no status, and everything else,
                // including `Failure` itself, is rethrown.
                if (error is IOException) {
                    throw SealedMailbox.Failure(null, retryable = true, cause = error)
                }
                throw error
            }
        } finally {
            // Closes the connection without marking the request cancelled. `active` is cleared
            // only if it still holds this object.
            request.disconnect(cancel = false)
            synchronized(lock) { if (active === request) active = null }
        }
    }

    // Holds one call's connection and cancel flag, shared between the requesting thread and
    // `close`/`cancelPending`.
    private class Request {
        /**
         * Volatile, so `checkCurrent` sees a cancel without taking the monitor.
         */
        @Volatile
        var cancelled = false
        private var connection: HttpURLConnection? = null

        fun attach(value: HttpURLConnection) {
            val rejected = synchronized(this) {
                if (cancelled) {
                    true
                } else {
                    connection = value
                    false
                }
            }
            if (rejected) {
                value.disconnect()
                checkCurrent()
            }
        }

        fun checkCurrent() {
            if (cancelled) throw CancellationException("Sealed mailbox request cancelled")
        }

        fun disconnect(cancel: Boolean) {
            val value = synchronized(this) {
                if (cancel) cancelled = true
                // Taking the connection and clearing it under the monitor means only one caller of
                // this method ever gets a given connection; failures from `disconnect` are
                // ignored.
                connection.also { connection = null }
            }
            runCatching { value?.disconnect() }
        }
    }
}
