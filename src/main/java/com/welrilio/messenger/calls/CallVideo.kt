package com.welrilio.messenger.calls

val CallQuality.videoBitrate: Int
    get() = when (this) {
        CallQuality.GOOD -> 800_000
        CallQuality.LIMITED -> 350_000
        CallQuality.POOR -> 120_000
    }

/**
 * Exact match after trimming, so any other value or extra text on the line is not support.
 */
fun supportsVideo(sdp: String): Boolean {
    return sdp.lineSequence().any { it.trim() == "a=x-shumim-video:1" }
}

fun requestsVideo(sdp: String): Boolean {
    return sdp.lineSequence().any { it.trim() == "a=x-shumim-video-request:1" }
}
