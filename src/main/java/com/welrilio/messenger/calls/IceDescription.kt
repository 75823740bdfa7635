/*
 * Waits until ICE gathering yields an SDP in which every active media section has a usable
 * candidate, then returns it. awaitIceDescription re-reads the SDP through snapshot whenever
 * changes delivers a signal, so the caller must send on changes whenever the SDP or the gathering
 * state moves. hasIceRoutesMatching decides usability by parsing the SDP text.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ReceiveChannel

data class IceDescription(
    val sdp: String?,
    val complete: Boolean,
)

/**
 * In relay mode the wait is capped at 15 s, and a timeout throws. In direct mode a timeout falls
 * back to any usable SDP and throws only if there is none. nowMillis defaults to the monotonic
 * nanoTime clock.
 */
suspend fun awaitIceDescription(
    changes: ReceiveChannel<Unit>,
    relayOnly: Boolean,
    snapshot: () -> IceDescription,
    nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    directGatheringBudgetMs: Long = 15_000L,
): String {
    if (relayOnly) return withTimeout<String>(15_000L) {
        var relayCandidate: String? = null
        var relayChangedAt = 0L
        while (true) {
            val current = snapshot()
            val description = current.sdp?.takeIf { hasIceRoutes(it, relayOnly = true) }
            if (description == null) { relayCandidate = null; changes.receive(); continue }
            // Any change in the usable SDP restarts the 250 ms settle window.
            if (description != relayCandidate) { relayChangedAt = nowMillis(); relayCandidate = description }
            // Give a changing relay candidate set a short time to settle before returning it.
            val remaining = 250L - (nowMillis() - relayChangedAt)
            if (current.complete || remaining <= 0) return@withTimeout description
            // Example: if the SDP changed at t=1000 and it is now t=1100, remaining is 150, so the
            // loop waits at most 150 ms before re-checking.
            withTimeoutOrNull(remaining) { changes.receive() }
        }
        @Suppress("UNREACHABLE_CODE") throw IllegalStateException()
    }
    // A complete, usable SDP returns at once. Otherwise this block yields null when
    // directGatheringBudgetMs runs out.
    withTimeoutOrNull<String>(directGatheringBudgetMs) {
        var bestCandidate: String? = null
        var bestChangedAt = 0L
        while (true) {
            val current = snapshot()
            val description = current.sdp?.takeIf { hasIceRoutes(it, relayOnly = false) }
            if (description != null && current.complete) return@withTimeoutOrNull description
            if (description != bestCandidate) { bestChangedAt = nowMillis(); bestCandidate = description }
            // If host candidates alone reach every active section, the SDP is returned once it has
            // stayed unchanged for 750 ms. Without that, the loop waits on changes until the
            // budget ends.
            if (description != null && hasIceRoutesMatching(description) { it == "host" }) {
                val remaining = 750L - (nowMillis() - bestChangedAt)
                if (remaining <= 0) return@withTimeoutOrNull description
                withTimeoutOrNull(remaining) { changes.receive() }
            } else changes.receive()
        }
        @Suppress("UNREACHABLE_CODE") throw IllegalStateException()
    }?.let { return it }
    // Once the budget is spent, the latest SDP with any candidate type is accepted, even though
    // gathering is incomplete.
    snapshot().sdp?.takeIf { hasIceRoutes(it, relayOnly = false) }?.let { return it }
    error("No usable direct ICE route")
}

fun hasIceRoutes(sdp: String, relayOnly: Boolean): Boolean =
    hasIceRoutesMatching(sdp) { !relayOnly || it == "relay" }

// True when every active media section has an accepted candidate, either itself
// or through the first section of a BUNDLE group that contains it.
private fun hasIceRoutesMatching(sdp: String, acceptType: (String) -> Boolean): Boolean {
    data class Media(val mid: String?, val active: Boolean, val route: Boolean)

    // Splitting on a newline followed by m= puts the session block first, then one piece per media
    // section with the leading m= removed.
    val sections = sdp.replace("\r\n", "\n").split("\nm=")
    if (sections.size < 2) return false
    val session = sections.first().lineSequence().toList()
    val media = sections.drop(1).map { section ->
        val lines = section.lineSequence().toList()
        // From "audio 9 UDP/TLS/RTP/SAVPF 111" this yields port 9; in a "port/count" form only the
        // part before the slash is kept.
        val port = lines.first().split(' ').getOrNull(1)?.substringBefore('/')?.toIntOrNull()
        val mid = lines.find { it.startsWith("a=mid:") }?.removePrefix("a=mid:")
        Media(
            mid = mid,
            active = port != null && (port != 0 || "a=bundle-only" in lines),
            route = lines.any { line ->
                if (!line.startsWith("a=candidate:")) return@any false
                val fields = line.split(' ')
                // Field [1] is the component id, and only component 1 counts. Field [6] must be
                // "typ", and field [7] is the candidate type tested by acceptType.
                fields.size >= 8 && fields[1] == "1" && fields[6] == "typ" && acceptType(fields[7])
            },
        )
    }
    val groups = session
        .filter { it.startsWith("a=group:BUNDLE ") }
        .map { it.removePrefix("a=group:BUNDLE ").trim().split(' ') }
    val active = media.filter { it.active }.ifEmpty { return false }
    // A section without a candidate of its own still passes if its mid is in a BUNDLE group whose
    // first mid names an active section that has one.
    return active.all { row ->
        row.route || row.mid?.let { candidate ->
            groups.any { group -> candidate in group && active.any { it.mid == group.first() && it.route } }
        } == true
    }
}
