/*
 * Sends music-suggestion requests to one discovery endpoint on an HTTPS server and turns the JSON
 * reply into a deduplicated list of MusicSeed values. The constructor checks the server URL and
 * fixes the endpoint. suggest validates its inputs, builds the body and calls request, which runs
 * the blocking HttpURLConnection work on Dispatchers.IO inside a cancellable coroutine bounded by
 * deadlineMillis. Request failures come back as MusicDiscoveryHttpException carrying a
 * MusicDiscoveryFailure, with HTTP error statuses mapped by statusFailure. Request and response
 * byte arrays are zero-filled once used.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.media.MusicSeed
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * credential is called again on each request, and connect opens each connection. deadlineMillis
 * bounds a whole request, from dispatch to parsed reply.
 */
internal class MusicDiscoveryHttp(
    serverUrl: String,
    private val credential: () -> DeviceCredential?,
    private val connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val deadlineMillis: Long = 25_000,
) {
    private val endpoint: URL

    init {
        // Trailing slashes are trimmed so appending the endpoint path never yields a double slash.
        // A base path ending in /api/ becomes /api, then /api/v2/me/music-discovery.
        val uri = URI(serverUrl.trimEnd('/'))
        val host = uri.host
        // An empty path is accepted; otherwise every path segment must be a plain, non-dot segment.
        require(uri.scheme == "https" && !host.isNullOrBlank() && uri.userInfo == null &&
            uri.query == null && uri.fragment == null && (uri.rawPath.orEmpty().isEmpty() ||
            uri.rawPath.split('/').drop(1).all {
                // rawPath starts with a slash, so splitting gives a leading empty piece that
                // drop(1) removes. An empty segment anywhere else, from a double slash, fails the
                // one-or-more regex.
                it.matches(Regex("[A-Za-z0-9-._~!${'$'}&'()*+,;=:@%]+")) && it !in setOf(".", "..")
            }))
        // toASCIIString percent-encodes any non-ASCII characters, so the URL handed to connect is
        // plain ASCII.
        endpoint = URI("${uri.toASCIIString()}/v2/me/music-discovery").toURL()
        // The upper bound also keeps the toInt conversions for the socket timeouts lossless.
        require(deadlineMillis in 1..25_000)
    }

    // Personal mode takes 1 to 6 seeds and track mode exactly 1, with at most 48 exclusions. A
    // reply of up to 24 tracks is returned in server order, keeping the first of any tracks
    // sharing an identity.
    suspend fun suggest(
        seeds: List<MusicSeed>,
        exclude: List<MusicSeed>,
        personal: Boolean,
    ): List<MusicSeed> {
        if (seeds.isEmpty() || seeds.size > (if (personal) 6 else 1) || exclude.size > 48)
            invalid()

        if ((seeds + exclude).any { !it.valid() }) invalid()

        val body = JSONObject()
            .put("mode", if (personal) "personal" else "track")
            .put("seeds", suggestJson(seeds))
            .put("exclude", suggestJson(exclude))
        val root = request("POST", body)
        // Any provider value other than this exact string, including a missing one, rejects the
        // whole reply.
        if (root.optString("provider") != "yandex_ai_studio") invalid()
        val tracks = root.optJSONArray("tracks") ?: invalid()
        // An oversized list is rejected outright rather than truncated.
        if (tracks.length() > 24) invalid()
        return List(tracks.length()) { index ->
            val track = tracks.optJSONObject(index) ?: invalid()
            // The as? String casts reject numbers or nulls that optString would have coerced into
            // text.
            val artist = track.opt("artist") as? String ?: invalid()
            val title = track.opt("title") as? String ?: invalid()
            MusicSeed(artist, title).also { if (!it.valid()) invalid() }
        }.distinctBy { it.identity }
    }

    private fun suggestJson(values: List<MusicSeed>) = JSONArray().apply {
        values.forEach { put(JSONObject().put("artist", it.artist).put("title", it.title)) }
    }

    private suspend fun request(
        method: String,
        body: JSONObject? = null,
    ): JSONObject {
        // Holds the live connection so the cancellation handler, running on another thread, can
        // disconnect it and unblock a pending read.
        val active = AtomicReference<HttpURLConnection?>()
        // Expiry makes withTimeoutOrNull return null, which the elvis at the end turns into
        // TIMEOUT.
        return withTimeoutOrNull(deadlineMillis) {
            suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { runCatching { active.get()?.disconnect() } }
                Dispatchers.IO.dispatch(
                    continuation.context,
                    Runnable {
                        // The repeated isActive checks stop work at each blocking step once the
                        // call is cancelled or timed out. The finally block still cleans up.
                        if (!continuation.isActive) return@Runnable
                        var requestBytes: ByteArray? = null
                        var responseBytes = ByteArray(0)
                        var connection: HttpURLConnection? = null
                        try {
                            val auth = credential()
                                ?: throw MusicDiscoveryHttpException(MusicDiscoveryFailure.UNAUTHORIZED)
                            if (!continuation.isActive) return@Runnable
                            requestBytes = body?.toString()?.toByteArray(Charsets.UTF_8)
                            // The size check runs before any connection is opened, so an oversized
                            // body costs no network traffic.
                            if (requestBytes != null && requestBytes.size > MAX_REQUEST_BYTES) invalid()
                            connection = connect(endpoint)
                            active.set(connection)
                            if (!continuation.isActive) return@Runnable
                            connection.apply {
                                requestMethod = method
                                // Redirects are not followed, so any 3xx reply is reported as
                                // UNAVAILABLE below.
                                instanceFollowRedirects = false
                                useCaches = false
                                connectTimeout = minOf(10_000, deadlineMillis.toInt())
                                readTimeout = minOf(20_000, deadlineMillis.toInt())
                                setRequestProperty("Accept", "application/json")
                                setRequestProperty("X-ShumIM-Music-Discovery-Version", "2")
                                setRequestProperty("Cache-Control", "no-store")
                                setRequestProperty("Authorization", auth.authorizationHeader)
                                if (requestBytes != null) {
                                    doOutput = true
                                    // Fixed-length streaming sends the exact byte count as
                                    // Content-Length instead of buffering or chunking the body.
                                    setFixedLengthStreamingMode(requestBytes.size)
                                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                                }
                            }
                            if (!continuation.isActive) return@Runnable
                            requestBytes?.let { connection.outputStream.use { stream -> stream.write(it) } }
                            val status = connection.responseCode
                            if (!continuation.isActive) return@Runnable
                            if (status in 300..399)
                                throw MusicDiscoveryHttpException(MusicDiscoveryFailure.UNAVAILABLE)
                            // A null errorStream gives an empty array. That empty array then fails
                            // JSON parsing and is mapped by status alone.
                            responseBytes = (if (status in 200..299) connection.inputStream
                            else connection.errorStream)?.use { stream ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(4096)
                                while (continuation.isActive) {
                                    val read = stream.read(buffer)
                                    if (read < 0) break
                                    // The cap is 32 KiB. With 30,000 bytes collected, a 4,096-byte
                                    // read makes 34,096, which exceeds 32,768 and raises INVALID.
                                    if (output.size() + read > MAX_RESPONSE_BYTES) invalid()
                                    output.write(buffer, 0, read)
                                }
                                output.toByteArray()
                            } ?: ByteArray(0)
                            if (!continuation.isActive) return@Runnable
                            val root = try {
                                // REPORT makes malformed UTF-8 throw instead of being silently
                                // replaced.
                                val decoder = Charsets.UTF_8.newDecoder()
                                    .onMalformedInput(CodingErrorAction.REPORT)
                                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                                JSONObject(decoder.decode(ByteBuffer.wrap(responseBytes)).toString())
                            } catch (failure: Exception) {
                                // An unparsable success body is INVALID. For an error status, the
                                // failure depends on the status alone, with no error code.
                                if (status in 200..299) invalid()
                                throw MusicDiscoveryHttpException(statusFailure(status, null))
                            } finally {
                                responseBytes.fill(0)
                            }
                            if (status !in 200..299) {
                                throw MusicDiscoveryHttpException(
                                    statusFailure(status, root.opt("error") as? String),
                                )
                            }
                            continuation.resume(root)
                        } catch (failure: Exception) {
                            // Resuming happens only while the continuation is active, so a failure
                            // after cancellation is dropped.
                            if (continuation.isActive) {
                                continuation.resumeWithException(
                                    when (failure) {
                                        is MusicDiscoveryHttpException -> failure
                                        is SocketTimeoutException -> MusicDiscoveryHttpException(
                                            MusicDiscoveryFailure.TIMEOUT,
                                        )
                                        is CancellationException -> failure
                                        else -> MusicDiscoveryHttpException(MusicDiscoveryFailure.NETWORK)
                                    },
                                )
                            }
                        } finally {
                            // Clearing active before disconnecting means the cancellation handler
                            // will not act on a connection that is being torn down.
                            requestBytes?.fill(0)
                            active.set(null)
                            connection?.disconnect()
                        }
                    },
                )
            }
        } ?: throw MusicDiscoveryHttpException(MusicDiscoveryFailure.TIMEOUT)
    }

    // Branches are tried in order, so the error code matters only for statuses not matched above
    // it. A 400 or 500 carrying music_discovery_unavailable maps to UNAVAILABLE, while a 401 with
    // that code stays UNAUTHORIZED.
    private fun statusFailure(status: Int, code: String?) = when {
        status == 401 || status == 403 -> MusicDiscoveryFailure.UNAUTHORIZED
        status == 429 -> MusicDiscoveryFailure.QUOTA
        status == 408 || status == 504 -> MusicDiscoveryFailure.TIMEOUT
        status == 404 || status == 503 || code == "music_discovery_unavailable" ->
            MusicDiscoveryFailure.UNAVAILABLE
        status == 400 || status == 413 || status == 422 -> MusicDiscoveryFailure.INVALID
        else -> MusicDiscoveryFailure.NETWORK
    }

    // Returning Nothing lets invalid() stand on the right of an elvis or in an expression branch.
    private fun invalid(): Nothing =
        throw MusicDiscoveryHttpException(MusicDiscoveryFailure.INVALID)

    private companion object {
        // The request limit is larger than the response limit. A full request of 6 seeds and 48
        // exclusions, each with artist and title, needs more room than a reply of at most 24
        // tracks.
        const val MAX_RESPONSE_BYTES = 32 * 1024
        const val MAX_REQUEST_BYTES = 36 * 1024
    }
}
