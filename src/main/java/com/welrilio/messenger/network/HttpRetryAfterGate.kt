/*
 * Remembers the server-imposed delays from 429 and 503 replies and refuses repeat requests until
 * those delays pass. record turns a Retry-After header into a deadline on a monotonic clock. The
 * deadline is keyed by a SHA-256 scope of server, method, path and authorization, and check throws
 * while it is ahead. Both methods are synchronized, prune expired entries first, and hold at most
 * capacity scopes.
 */
package com.welrilio.messenger.network

import java.security.MessageDigest

class HttpRetryAfterGate(
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val wallMillis: () -> Long = System::currentTimeMillis,
    private val capacity: Int = 256,
) {
    private data class Entry(val deadline: Long, val status: Int)

    data class Hint(val delayMillis: Long, val enforced: Boolean)

    private val entries = HashMap<String, Entry>()

    init {
        require(capacity in 1..256)
    }

    @Synchronized
    fun check(scope: String) {
        val now = monotonicMillis()
        prune(now)
        entries[scope]?.let {
            throw TransportException(
                "Server retry delay is still active",
                retryable = true,
                httpStatus = it.status,
                retryAfterMillis = it.deadline - now,
                retryAfterEnforced = true,
            )
        }
    }

    @Synchronized
    fun record(scope: String, status: Int, errorCode: String?, header: String?, date: String?): Hint? {
        // Authentication-related error codes never set a delay.
        if (status !in setOf(429, 503) || errorCode in setOf("unauthorized", "device_revoked", "linked_device_revoked_or_expired")) return null
        val now = monotonicMillis()
        prune(now)
        val delay = RetryAfterParser.delayMillis(header, date, wallMillis()) ?: return null
        // A deadline that would overflow Long is ignored, and no hint is returned.
        val deadline = try { Math.addExact(now, delay) } catch (_: ArithmeticException) { return null }
        // A longer stored deadline is kept, so a shorter new delay cannot shorten it.
        entries[scope]?.let { current ->
            if (current.deadline >= deadline) return Hint(current.deadline - now, true)
        }
        if (delay == 0L) return Hint(0, true)
        // With the table full, a new scope gets an advisory hint that check will not enforce.
        if (entries[scope] == null && entries.size >= capacity) return Hint(delay, false)
        entries[scope] = Entry(deadline, status)
        return Hint(delay, true)
    }

    private fun prune(now: Long) {
        entries.entries.removeAll { (_, value) -> value.deadline <= now }
    }

    companion object {
        fun scope(server: String, method: String, path: String, authorization: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            listOf(server, method, path, authorization).forEach { item ->
                val bytes = item.toByteArray(Charsets.UTF_8)
                try {
                    // A four-byte big-endian length prefix makes ("ab","c") and ("a","bc") hash
                    // differently.
                    digest.update(byteArrayOf((bytes.size ushr 24).toByte(), (bytes.size ushr 16).toByte(), (bytes.size ushr 8).toByte(), bytes.size.toByte()))
                    digest.update(bytes)
                } finally {
                    bytes.fill(0)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Returns null when the name appears under several keys or has several values.
         */
        fun singleHeader(headers: Map<String?, List<String>>, name: String): String? = headers.entries
            .filter { it.key?.equals(name, ignoreCase = true) == true }
            .singleOrNull()
            ?.value
            ?.singleOrNull()
    }
}
