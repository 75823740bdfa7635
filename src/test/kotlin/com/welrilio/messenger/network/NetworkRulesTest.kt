/*
 * Unit checks of networking rules that need no server: the per-request Retry-After gate driven by
 * injected clocks, migration code normalization, sync cadence by connection state and queue, and
 * how long the change feed stays healthy.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkRulesTest {
    @Test
    fun retryAfterHoldsOnlyThatRequestAndOnlyFor429Or503() {
        var now = 1_000L
        // The monotonic clock is the variable now; the wall clock stays at 0.
        val gate = HttpRetryAfterGate(monotonicMillis = { now }, wallMillis = { 0L })
        assertNull(gate.record("a", 500, null, "30", null))
        assertNull(gate.record("a", 429, "device_revoked", "30", null))
        // None of these three gives a hint: a 500, a 429 carrying device_revoked, or a 503 asking
        // 901 seconds.
        assertNull(gate.record("a", 503, null, "901", null))
        // "30" seconds becomes 30_000 ms, flagged as enforced.
        assertEquals(HttpRetryAfterGate.Hint(30_000, true), gate.record("a", 429, null, "30", null))
        val held = assertThrows(TransportException::class.java) { gate.check("a") }
        assertTrue(held.retryable && held.retryAfterEnforced)
        assertEquals(429, held.httpStatus)
        assertEquals(30_000L, held.retryAfterMillis)
        // A hold on "a" does not affect key "b".
        gate.check("b")
        now += 30_000
        // After exactly 30_000 ms on the monotonic clock, the hold on "a" has lapsed.
        gate.check("a")
    }

    @Test
    fun migrationCodeDropsSpacesAndHyphens() {
        // Input is uppercased and spaces and hyphens are removed, leaving 12 characters here.
        assertEquals("ABCDEFGHIJKL", DeviceMigrationClient.normalizeMigrationCode(" abcd-efgh ijkl "))
        assertEquals(DeviceMigrationClient.MIGRATION_CODE_LENGTH, DeviceMigrationClient.normalizeMigrationCode("ABCD-EFGH-IJKL").length)
    }

    @Test
    fun syncCadenceFollowsStateQueueAndChangeFeed() {
        // Online with a healthy feed: 5 s while messages are pending, 60 s when idle; without a
        // healthy feed, 10 s idle; offline with pending messages, 30 s.
        assertEquals(5_000L, SyncCadence.delayMillis(ConnectionState.ONLINE, hasPendingMessages = true, realtimeHealthy = true))
        assertEquals(60_000L, SyncCadence.delayMillis(ConnectionState.ONLINE, hasPendingMessages = false, realtimeHealthy = true))
        assertEquals(10_000L, SyncCadence.delayMillis(ConnectionState.ONLINE, hasPendingMessages = false))
        assertEquals(30_000L, SyncCadence.delayMillis(ConnectionState.OFFLINE, hasPendingMessages = true))
        val health = ChangeFeedHealth()
        val lease = health.open()
        // A reception at 1_000 keeps the feed healthy through 40_999 but not at 41_000, which is a
        // 40_000 ms window.
        lease.received(1_000, lease.requestStarted())
        assertTrue(health.healthy(40_999))
        assertFalse(health.healthy(41_000))
        // invalidate ends health at once, even one millisecond after a reception.
        health.invalidate()
        assertFalse(health.healthy(1_001))
    }
}
