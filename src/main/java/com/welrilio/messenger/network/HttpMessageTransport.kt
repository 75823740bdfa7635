/*
 * Sends requests to the app's own server and turns the replies into text, bytes or parsed
 * messenger types. Every call goes through exchange, which works in a fixed order. It first asks
 * the process-wide ProcessHttpRetryAfter gate whether this server, method, path and authorization
 * still has a delay pending. It then writes the body in 64 KiB chunks and reads at most limit + 1
 * reply bytes. Finally it returns a Reply or throws TransportException, and a 429 or 503 reply
 * stores its delay in the gate. The top-level parsers turn reply text into participants, direct
 * conversations and error codes.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The app's HTTP client for its own server: serverUrl + path, the Authorization header asked for on
 * every request, no redirects, 10 s connect and 20 s read timeouts (40 s for the change feed). A non-2xx reply throws
 * TransportException with the server's error code; 429/503 Retry-After holds later calls to the
 * same request through ProcessHttpRetryAfter.
 */
class HttpMessageTransport(
    val config: NetworkConfig,
    private val authorizationHeader: () -> String,
) {
    enum class FreshAbortOperation { TERMINAL, RELEASED }

    /**
     * Each constant's lowercase name becomes a path segment, so DISCOVER posts to
     * /v3/link/fresh/initial/discover.
     */
    enum class FreshInitialOperation { DISCOVER, BEGIN, RECOVER, PREPARATION }

    /**
     * Works like FreshInitialOperation but under /ready, so OFFER posts to
     * /v3/link/fresh/ready/offer.
     */
    enum class FreshReadyOperation { OBSERVE, OFFER, READY }

    /**
     * status is always 2xx or 304, because exchange throws for every other status. headers are the
     * connection's raw header fields, where the status line sits under a null key.
     */
    internal class Reply(val status: Int, val body: ByteArray, val headers: Map<String?, List<String>>)

    /**
     * Text form of exchange, using the 8 MiB JSON limit and JSON content type, with UTF-8 encoding
     * both ways.
     */
    fun request(method: String, path: String, body: String?): String =
        exchange(method, path, body?.toByteArray(Charsets.UTF_8)).body.toString(Charsets.UTF_8)

    /** Progress is the percent of the body sent (uploads) or received (downloads). */
    fun binary(method: String, path: String, body: ByteArray?, progress: (Int) -> Unit = {}): ByteArray =
        exchange(method, path, body, BINARY_LIMIT, "application/octet-stream", progress = progress).body

    /** A 304 for the sent entity tag gives a null body: the cached list still stands. */
    fun conditionalCallList(tag: String?): ConditionalJsonResponse {
        // If-None-Match is sent only when a tag is known. exchange accepts a 304 alongside 2xx, so
        // a not-modified reply returns here instead of throwing.
        val reply = exchange("GET", "/v2/calls", null, headers = listOfNotNull(tag?.let { "If-None-Match" to it }))
        // The ETag is null unless exactly one ETag header with exactly one value is present.
        return ConditionalJsonResponse(
            reply.body.takeIf { reply.status != HttpURLConnection.HTTP_NOT_MODIFIED }?.toString(Charsets.UTF_8),
            HttpRetryAfterGate.singleHeader(reply.headers, "ETag"),
        )
    }

    /**
     * Fetches at most 100 messages after the cursor, on the IO dispatcher. The conversation id is
     * URL-encoded because it goes into a query value.
     */
    suspend fun sync(conversationId: String, after: Long): SyncPage = withContext(Dispatchers.IO) {
        val response = JSONObject(
            request("GET", "/v1/messages?conversationId=${URLEncoder.encode(conversationId, "UTF-8")}&after=$after&limit=100", null),
        )
        // messages and nextCursor are required. A missing key throws org.json's JSONException,
        // which reaches the caller as it is and is not wrapped in TransportException.
        val items = response.getJSONArray("messages")
        SyncPage(
            (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                // receivedAt must parse with Instant.parse, or a DateTimeParseException is thrown.
                // replyToClientMessageId becomes null when it is absent or is not a string,
                // including JSON null.
                RemoteMessage(
                    sequence = item.getLong("sequence"),
                    clientMessageId = item.getString("clientMessageId"),
                    senderDeviceId = item.getString("senderDeviceId"),
                    payload = item.getString("payload"),
                    receivedAtMillis = Instant.parse(item.getString("receivedAt")).toEpochMilli(),
                    replyToClientMessageId = item.opt("replyToClientMessageId") as? String,
                )
            },
            response.getLong("nextCursor"),
        )
    }

    /** The general conversation. */
    suspend fun sync(after: Long): SyncPage = sync(config.conversationId, after)

    suspend fun participants(): List<Participant> =
        withContext(Dispatchers.IO) { parseParticipants(request("GET", "/v1/participants", null)) }

    suspend fun directConversations(): List<RemoteDirectConversation> =
        withContext(Dispatchers.IO) { parseDirectConversations(request("GET", "/v1/conversations/direct", null)) }

    fun browserLinkRequest(method: String, path: String, body: String?): String = request(method, path, body)

    /** limit caps the reply size in bytes. */
    fun browserMediaRequest(method: String, path: String, body: ByteArray?, limit: Int, progress: (Int) -> Unit = {}): ByteArray =
        exchange(method, path, body, limit, "application/octet-stream", progress = progress).body

    /**
     * The 8192 caps the server's reply to this upload, not the size of the uploaded bytes.
     */
    fun browserHistoryUpload(id: String, bytes: ByteArray): ByteArray =
        browserMediaRequest("PUT", "/v3/link/history/$id/payload", bytes, 8192)

    fun freshCapabilityRequest(server: String, wire: String): String = fresh(server, "/capabilities", wire)

    fun freshOldOutcomeRequest(server: String, body: String): String = fresh(server, "/old-outcomes", body)

    fun freshInitialRequest(server: String, operation: FreshInitialOperation, body: String): String =
        fresh(server, "/initial/${operation.name.lowercase()}", body)

    fun freshReadyRequest(server: String, operation: FreshReadyOperation, body: String): String =
        fresh(server, "/ready/${operation.name.lowercase()}", body)

    /** Fresh calls go only to the server whose identity the caller holds. */
    internal fun fresh(server: String, path: String, body: String): String {
        // A server id that differs from config.encryptionServerId throws IllegalStateException
        // with message fresh_server_changed, before any request is made.
        check(server == config.encryptionServerId) { "fresh_server_changed" }
        // Every fresh call is a POST under one prefix, so /capabilities becomes
        // /v3/link/fresh/capabilities.
        return request("POST", "/v3/link/fresh$path", body)
    }

    internal fun exchange(
        method: String,
        path: String,
        body: ByteArray?,
        limit: Int = JSON_LIMIT,
        contentType: String = "application/json; charset=utf-8",
        headers: List<Pair<String, String>> = emptyList(),
        progress: (Int) -> Unit = {},
    ): Reply {
        // The supplier is read once, so the gate scope and the header actually sent both use the
        // same value.
        val authorization = authorizationHeader()
        val scope = HttpRetryAfterGate.scope(config.serverUrl, method, path, authorization)
        // Throws before any connection opens while an earlier 429/503 deadline for this exact
        // scope is still ahead.
        ProcessHttpRetryAfter.gate.check(scope)
        val log = TransferDiagnostics.begin(method, path)
        var failure: Exception? = null
        val connection = (URL(config.serverUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // With redirects off, a 3xx other than 304 takes the error path and throws.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 10_000
            // The change feed holds a request until something changes.
            readTimeout = if (path.startsWith("/v2/changes")) 40_000 else 20_000
            // An empty authorization sends no header, but it still takes part in the scope hash.
            if (authorization.isNotEmpty()) setRequestProperty("Authorization", authorization)
            setRequestProperty("Accept", if (contentType.startsWith("application/json")) "application/json" else "*/*")
            // Caller headers are set after Authorization and Accept, so they replace those values
            // when the names match.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (body != null) {
                doOutput = true
                // Fixed-length mode sends a Content-Length header and streams the body instead of
                // buffering it again.
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("Content-Type", contentType)
            }
        }
        try {
            if (body != null) {
                log.output(connection.outputStream).use { output ->
                    var sent = 0
                    while (sent < body.size) {
                        // Progress is reported after each chunk. A 150 KiB body reports 42, 85 and
                        // then 100. The 100L keeps sent * 100 from overflowing Int for bodies up
                        // to the 64 MiB limit.
                        val count = minOf(64 * 1024, body.size - sent)
                        output.write(body, sent, count)
                        sent += count
                        progress((sent * 100L / body.size).toInt())
                    }
                }
            }
            log.waitingForResponse()
            // Blocks until the status line arrives, which can take up to readTimeout.
            val status = connection.responseCode
            log.headers(status)
            // errorStream can be null, and then the reply body becomes an empty array.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val total = connection.contentLengthLong
            val bytes = stream?.let { log.input(it) }?.let { input ->
                if (body != null || total <= 0) input else object : FilterInputStream(input) {
                    var received = 0L

                    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                        super.read(buffer, offset, length).also { count ->
                            if (count > 0) progress(((received + count).also { received = it } * 100 / total).toInt().coerceAtMost(100))
                        }
                }
            }?.use { it.readBytesLimited(limit + 1) } ?: ByteArray(0)
            if (status in 200..299 || status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Only accepted replies fail when oversized, and they fail as non-retryable. Error
                // bodies are simply cut at limit + 1 bytes before the error code is parsed.
                if (bytes.size > limit) throw TransportException("Server response too large", retryable = false, httpStatus = status)
                return Reply(status, bytes, connection.headerFields)
            }
            val errorCode = parseServerErrorCode(bytes.toString(Charsets.UTF_8))
            // The hint is null unless the gate took this 429/503 reply's Retry-After header into
            // account.
            val hint = ProcessHttpRetryAfter.gate.record(
                scope, status, errorCode,
                HttpRetryAfterGate.singleHeader(connection.headerFields, "Retry-After"),
                HttpRetryAfterGate.singleHeader(connection.headerFields, "Date"),
            )
            // Retryable covers 408, 429 and every status of 500 or above. Only 401 sets
            // authenticationRequired.
            throw TransportException(
                if (authenticationRequiredForHttpStatus(status)) uiText(R.string.copy_1890b2892847, "Нет доступа к серверу")
                else uiText(R.string.copy_35a699644379, "Сервер вернул ошибку {0}", status),
                retryable = status == 408 || status == 429 || status >= 500,
                authenticationRequired = authenticationRequiredForHttpStatus(status),
                errorCode = errorCode,
                httpStatus = status,
                retryAfterMillis = hint?.delayMillis,
                retryAfterEnforced = hint?.enforced ?: false,
            )
        } catch (error: IOException) {
            // Timeouts, connection failures and stream errors, including those raised while
            // reading the body, become a retryable TransportException.
            failure = error
            throw TransportException(uiText(R.string.copy_7f8942516a7e, "Сервер недоступен"), retryable = true, cause = error)
        } catch (error: Exception) {
            // Other exceptions are recorded for the diagnostics log and rethrown unchanged.
            failure = error
            throw error
        } finally {
            // The log is finished on every path, with a null failure after a successful return.
            log.finish(failure)
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * JSON_LIMIT is 8 MiB and BINARY_LIMIT is 64 MiB.
         */
        const val JSON_LIMIT = 8 * 1024 * 1024
        const val BINARY_LIMIT = 64 * 1024 * 1024
    }
}

/**
 * Returns null when the body is not a JSON object or when "error" is missing or blank.
 */
fun parseServerErrorCode(response: String): String? =
    runCatching { JSONObject(response).optString("error").ifBlank { null } }.getOrNull()

/**
 * Every field is required except avatarId, which may be missing or non-string and then becomes
 * null, and active, which defaults to true.
 */
fun parseParticipants(response: String): List<Participant> {
    val json = JSONObject(response)
    val result = mutableListOf<Participant>()
    val items = json.getJSONArray("participants")
    for (index in 0 until items.length()) {
        val item = items.getJSONObject(index)
        result += Participant(
            deviceId = item.getString("deviceId"),
            displayName = item.getString("displayName"),
            role = item.getString("role"),
            canInvite = item.getBoolean("canInvite"),
            avatarId = item.opt("avatarId") as? String,
            active = item.optBoolean("active", true),
        )
    }
    return result
}

fun parseDirectConversations(response: String): List<RemoteDirectConversation> {
    val json = JSONObject(response)
    val items = json.getJSONArray("conversations")
    return (0 until items.length()).map { index ->
        parseDirectConversation(items.getJSONObject(index))
    }
}

/**
 * peer, conversationId and createdAt are required. lastMessage is null when it is absent or is not
 * an object.
 */
internal fun parseDirectConversation(item: JSONObject): RemoteDirectConversation {
    val peer = item.getJSONObject("peer")
    val lastMessage = item.optJSONObject("lastMessage")
    return RemoteDirectConversation(
        conversationId = item.getString("conversationId"),
        peer = Participant(
            deviceId = peer.getString("deviceId"),
            displayName = peer.getString("displayName"),
            role = peer.getString("role"),
            canInvite = peer.getBoolean("canInvite"),
            avatarId = peer.opt("avatarId") as? String,
            active = peer.optBoolean("active", true),
        ),
        createdAtMillis = Instant.parse(item.getString("createdAt")).toEpochMilli(),
        lastMessage = lastMessage?.let { message ->
            RemoteConversationLastMessage(
                sequence = message.getLong("sequence"),
                senderDeviceId = message.getString("senderDeviceId"),
                payload = message.getString("payload"),
                receivedAtMillis = Instant.parse(message.getString("receivedAt")).toEpochMilli(),
            )
        },
    )
}

/**
 * Stops at limit bytes or at end of stream. Returning exactly limit bytes therefore means the
 * stream may hold more.
 */
internal fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    while (output.size() < limit) {
        val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * Only 401 counts as needing authentication. A 403 is treated as an ordinary error.
 */
fun authenticationRequiredForHttpStatus(statusCode: Int): Boolean = statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
