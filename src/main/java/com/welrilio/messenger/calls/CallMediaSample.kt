/*
 * Turns a WebRTC stats report into a CallMediaSample. The worst loss and round-trip time from
 * remote-inbound-rtp entries feed the quality tracker, inbound audio bytes are summed, and the
 * route is read from the candidate types of the chosen candidate pair.
 */
package com.welrilio.messenger.calls

import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

data class CallMediaSample(val quality: CallQuality, val receivedAudioBytes: Long, val route: CallMediaRoute? = null)

/** Finds the selected candidate pair; relay wins over mixed P2P candidates. */
@Suppress("UNCHECKED_CAST")
fun RTCStatsReport.callRoute(): CallMediaRoute? {
    val selectedId = statsMap.values.firstNotNullOfOrNull {
        (it.members["selectedCandidatePairId"] as? String)?.takeIf { _ -> it.type == "transport" }
    }
    /**
     * Falls back to the first succeeded, nominated pair when no transport names a selected pair or
     * the named id is absent from the map.
     */
    val pair = selectedId?.let { statsMap[it] } ?: statsMap.values.firstOrNull {
        it.type == "candidate-pair" && it.members["state"] == "succeeded" && it.members["nominated"] == true
    } ?: return null
    val local = (pair.members["localCandidateId"] as? String)?.let { statsMap[it]?.members?.get("candidateType") }
    val remote = (pair.members["remoteCandidateId"] as? String)?.let { statsMap[it]?.members?.get("candidateType") }
    if (local == "relay" || remote == "relay") return CallMediaRoute.RELAY
    val p2p = setOf("host", "srflx", "prflx")
    /**
     * DIRECT needs both sides to be host, srflx or prflx; a missing or unknown type yields null.
     */
    return if (local in p2p && remote in p2p) CallMediaRoute.DIRECT else null
}

/** Total bytes received on inbound audio RTP streams. */
fun RTCStatsReport.receivedAudioBytes(): Long = statsMap.values.filter {
    it.type == "inbound-rtp" && (it.members["kind"] == "audio" || it.members["mediaType"] == "audio")
}.sumOf { (it.members["bytesReceived"] as? Number)?.toLong() ?: 0L }

/** Samples current WebRTC stats into quality, received audio bytes and route. */
@Suppress("UNCHECKED_CAST")
fun RTCStatsReport.mediaSample(tracker: CallQualityTracker): CallMediaSample {
    val remoteInbound = statsMap.values.filter { it.type == "remote-inbound-rtp" }
    val pair = statsMap.values.firstOrNull {
        it.type == "candidate-pair" && it.members["state"] == "succeeded" && it.members["nominated"] == true
    }
    // A missing fractionLost counts as 0.0, and no remote entries gives a loss of 0.0.
    val loss = remoteInbound.maxOfOrNull { (it.members["fractionLost"] as? Number)?.toDouble() ?: 0.0 } ?: 0.0
    // Uses the largest remote roundTripTime, else the pair's currentRoundTripTime, else 0.0.
    val rtt = remoteInbound.mapNotNull { (it.members["roundTripTime"] as? Number)?.toDouble() }.maxOrNull()
        ?: ((pair?.members?.get("currentRoundTripTime") as? Number)?.toDouble() ?: 0.0)
    return CallMediaSample(tracker.update(loss.coerceIn(0.0, 1.0), rtt.coerceAtLeast(0.0)), receivedAudioBytes(), callRoute())
}
