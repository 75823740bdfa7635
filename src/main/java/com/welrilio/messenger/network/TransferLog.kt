/*
 * Records timing and byte counts for HTTP exchanges, plus a whitelist of numeric event signals, in
 * bounded in-memory queues, and renders them as text report lines. A caller gets a Request from
 * begin, wraps the request and response streams with output and input, and marks
 * waitingForResponse and headers. It then calls finish, which snapshots the request into a Sample
 * and files it into the general, media and slow queues. Unfinished requests stay in the active
 * map, so report lists them as running. report merges the queues under the log's lock, then
 * formats them and computes throughput outside it.
 */
package com.welrilio.messenger.network

import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Bounded in-memory transport samples.
 */
internal class TransferLog(
    private val nanoTime: () -> Long = System::nanoTime,
    private val wallTime: () -> Long = System::currentTimeMillis,
) {
    /**
     * Numbers requests from 1; incremented only under the log's lock in begin.
     */
    private var sequence = 0L
    private val samples = ArrayDeque<Sample>()
    private val media = ArrayDeque<Sample>()
    private val slow = ArrayDeque<Sample>()
    private val signals = ArrayDeque<String>()
    private val deletions = ArrayDeque<String>()
    /**
     * Holds at most 64 unfinished requests; a request begun while it is full is never listed as
     * running, but its sample is still filed on finish.
     */
    private val active = linkedMapOf<Long, Request>()

    /** Account for one HTTP exchange. */
    inner class Request internal constructor(
        val number: Long,
        private val route: String,
        private val method: String,
    ) {
        // Monotonic base for totalMs and headersMs; wall is the epoch time printed in report
        // lines.
        private val started = nanoTime()
        private val wall = wallTime()
        private var uploadStart: Long? = null
        private var uploadEnd: Long? = null
        private var headers: Long? = null
        private var downloadStart: Long? = null
        private var downloadEnd: Long? = null
        private var sent = 0L
        private var received = 0L
        private var code: Int? = null
        // Names the last step reached, so a failed or running request shows where it stopped.
        private var phase = "connect_or_headers"
        private var finished = false

        @Synchronized fun waitingForResponse() {
            uploadEnd = nanoTime(); phase = "response_headers"
        }

        @Synchronized fun headers(code: Int) {
            this.code = code; headers = nanoTime(); phase = "response_body"
        }

        @Synchronized fun output(stream: OutputStream): OutputStream {
            uploadStart = nanoTime(); phase = "request_body"
            return object : FilterOutputStream(stream) {
                /**
                 * Bytes are counted only after the underlying write returns. Each write moves
                 * uploadEnd to the latest byte, and waitingForResponse overwrites it later.
                 */
                override fun write(b: Int) { out.write(b); sent(1) }
                override fun write(b: ByteArray, off: Int, len: Int) {
                    out.write(b, off, len); sent(len)
                }
            }
        }

        @Synchronized private fun sent(n: Int) { sent += n; uploadEnd = nanoTime() }

        @Synchronized fun input(stream: InputStream): InputStream {
            downloadStart = nanoTime()
            return object : FilterInputStream(stream) {
                override fun read(): Int {
                    val b = `in`.read()
                    // End of stream (-1) stamps downloadEnd without adding bytes.
                    if (b >= 0) received(1) else bodyDone()
                    return b
                }

                override fun read(buffer: ByteArray, off: Int, len: Int): Int {
                    val n = `in`.read(buffer, off, len)
                    // A zero-length read changes nothing.
                    if (n > 0) received(n) else if (n < 0) bodyDone()
                    return n
                }
            }
        }

        @Synchronized private fun received(n: Int) { received += n; downloadEnd = nanoTime() }
        @Synchronized private fun bodyDone() { downloadEnd = nanoTime() }

        // Milliseconds between two nanoTime readings, using now if end is unset, clamped at zero,
        // and 0 if start was never set. Start 1_000_000 and end 3_500_000 give 2 ms, because
        // integer division truncates.
        private fun elapsed(start: Long?, end: Long?) =
            start?.let { ((end ?: nanoTime()) - it).coerceAtLeast(0) / 1_000_000 } ?: 0

        // totalMs always runs to now; headersMs stays null until headers is called.
        @Synchronized fun snapshot(outcome: String) = Sample(
            number, wall, route, method, elapsed(started, null), headers?.let { elapsed(started, it) },
            elapsed(uploadStart, uploadEnd), elapsed(downloadStart, downloadEnd),
            sent, received, code, phase, outcome,
        )

        fun finish(error: Exception?) {
            // The flag is checked and set under the request's lock, so only the first call files a
            // sample. Filing then takes the log's lock separately.
            synchronized(this) { if (finished) return; finished = true }
            // SocketTimeoutException is an IOException, so it must be matched before the io
            // branch.
            val outcome = when (error) {
                null -> "ok"
                is SocketTimeoutException -> "timeout"
                is IOException -> "io"
                is CancellationException -> "cancelled"
                else -> "failed"
            }
            this@TransferLog.finish(snapshot(outcome))
        }
    }

    data class Sample(
        val number: Long,
        val time: Long,
        val route: String,
        val method: String,
        val totalMs: Long,
        val headersMs: Long?,
        val uploadMs: Long,
        val downloadMs: Long,
        val sent: Long,
        val received: Long,
        val code: Int?,
        val phase: String,
        val outcome: String,
    )

    /**
     * Methods outside the five listed collapse to OTHER, and the path is reduced to a fixed route
     * category.
     */
    @Synchronized fun begin(method: String, path: String) =
        Request(
            ++sequence,
            route(path),
            method.takeIf { it in setOf("GET", "POST", "PUT", "DELETE", "PATCH") } ?: "OTHER",
        ).also { if (active.size < 64) active[it.number] = it }

    /**
     * Drops the oldest entries until there is room, so size never exceeds limit.
     */
    private fun <T> ArrayDeque<T>.append(value: T, limit: Int) {
        while (size >= limit) removeFirst()
        addLast(value)
    }

    @Synchronized private fun finish(sample: Sample) {
        active.remove(sample.number)
        samples.append(sample, 64)
        if (sample.route.contains("media")) media.append(sample, 16)
        // && binds tighter than ||: any non-ok outcome qualifies, and an ok exchange qualifies at
        // 5 s or more unless it is long_poll.
        if (sample.outcome != "ok" || sample.route != "long_poll" && sample.totalMs >= 5_000) slow.append(sample, 16)
    }

    /** Record a fixed reason and a few numeric fields, never message or user identifiers. */
    @Synchronized fun signal(name: String, fields: Map<String, Long> = emptyMap()) {
        // Unknown signal names are dropped without recording anything.
        if (name !in setOf(
                "push", "worker_start", "worker_finish", "notification", "inbox_commit",
                "delete_queued", "delete_attempt", "delete_failed", "delete_sent",
            )
        ) return
        val allowed = setOf(
            "age_ms", "priority", "original_priority", "ttl_s", "queued_ms",
            "attempt", "duration_ms", "outcome", "retryable", "blocked", "status",
        )
        // Keys outside the allowed set are discarded, and values are clamped, so 900_000_000 is
        // written as 604_800_000.
        val numbers = fields.filterKeys(allowed::contains).entries
            .joinToString(" ") { (key, value) -> "$key=${value.coerceIn(-86_400_000L, 604_800_000L)}" }
        val line = "${java.time.Instant.ofEpochMilli(wallTime())} $name $numbers"
        signals.append(line, 32)
        // Deletion lines also go into their own queue of 16, so they outlive the 32-line general
        // queue; report removes the duplicates.
        if (name.startsWith("delete_")) deletions.append(line, 16)
    }

    fun report(): List<String> {
        val values = synchronized(this) {
            // One sample can sit in several queues; distinctBy merges them and sorting restores
            // begin order. Signal lines sort lexically, which orders their leading timestamps.
            val retained = (samples + media + slow).distinctBy { it.number }.sortedBy { it.number }
            Triple(retained, active.values.toList(), (signals + deletions).distinct().sorted())
        }
        val complete = values.first
        val lines = mutableListOf(
            "network-throughput: upload_effective=${rate(complete, true)}; download=${rate(complete, false)}",
            "network-measurement: application_payload_only; upload_effective_includes_connect_buffering_server; " +
                "headers_wait_includes_DNS_TLS_upload_server; download_body_only; process_session_only; no_speed_test; push_clock_skew_unmeasured",
        )
        complete.forEach {
            lines += "${java.time.Instant.ofEpochMilli(it.time)} http#${it.number} ${it.method} " +
                "${it.route} total=${it.totalMs}ms headers=${it.headersMs ?: -1}ms " +
                "up=${it.sent}B/${it.uploadMs}ms down=${it.received}B/${it.downloadMs}ms " +
                "status=${it.code ?: 0} phase=${it.phase} result=${it.outcome}"
        }
        values.second.forEach {
            // Running snapshots are taken outside the log's lock, each under its request's own
            // lock.
            val partial = it.snapshot("running")
            lines += "${java.time.Instant.ofEpochMilli(partial.time)} http#${partial.number} ${partial.method} " +
                "${partial.route} running=${partial.totalMs}ms phase=${partial.phase}"
        }
        lines += values.third
        return lines
    }

    private fun rate(source: List<Sample>, upload: Boolean): String {
        // Counts only ok, non-long-poll samples with at least 16 KiB in that direction and at
        // least 20 ms. Upload time is headersMs, from start to response headers, so it includes
        // connect and server time.
        val measured = source.filter {
            it.outcome == "ok" && it.route != "long_poll" &&
                (if (upload) it.sent else it.received) >= 16 * 1024 &&
                (if (upload) it.headersMs ?: 0 else it.downloadMs) >= 20
        }
        if (measured.isEmpty()) return "not_enough_payload"
        val bytes = measured.sumOf { if (upload) it.sent else it.received }
        val milliseconds = measured.sumOf { if (upload) it.headersMs ?: 0 else it.downloadMs }
        // milliseconds is at least 20 here. Example: 65_536 bytes over 500 ms give 131_072 B/s,
        // shown as 128.0 KiB/s and 1.049 Mbit/s.
        val bytesPerSecond = bytes * 1000.0 / milliseconds
        return String.format(
            Locale.ROOT, "%.1f KiB/s (%.3f Mbit/s), samples=%d",
            bytesPerSecond / 1024.0, bytes * 8.0 / milliseconds / 1000.0, measured.size,
        )
    }

    companion object {
        internal fun route(path: String): String {
            val endpoint = path.substringBefore('?')
            // Branch order decides overlaps: the query is stripped first, and /v2/media/ is tested
            // before the generic media checks. A path like /x/media/y/messages therefore becomes
            // linked_media, not messages.
            return when {
                endpoint == "/v2/changes" -> "long_poll"
                endpoint == "/v1/capabilities" -> "capabilities"
                endpoint == "/v2/me" -> "identity"
                endpoint == "/v2/contacts" -> "contacts"
                endpoint == "/v2/conversations" -> "conversations"
                endpoint.startsWith("/v2/media/") -> "native_media"
                "/media/" in endpoint || endpoint.endsWith("/media") -> "linked_media"
                endpoint.endsWith("/messages") -> "messages"
                "/encryption" in endpoint || "/key-packages" in endpoint ||
                    "/welcome" in endpoint || "/fresh/" in endpoint -> "encryption_setup"
                endpoint.endsWith("/members") || endpoint.endsWith("/events") -> "group_metadata"
                "/calls" in endpoint -> "calls"
                endpoint.startsWith("/v3/link/") -> "linked_sync"
                else -> "other"
            }
        }
    }
}
