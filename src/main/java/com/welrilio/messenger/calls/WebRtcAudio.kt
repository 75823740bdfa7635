package com.welrilio.messenger.calls

// Replaces the parameters of the Opus `a=fmtp` line with fixed voice settings,
// keeping any other parameters the line already had.
fun voiceSdp(sdp: String): String {
    // Only the first Opus rtpmap counts; without one, sdp returns unchanged.
    val payloadType = Regex("a=rtpmap:(\\d+) opus/", RegexOption.IGNORE_CASE)
        .find(sdp)?.groupValues?.get(1) ?: return sdp
    // Rejoins with CRLF; trimEnd drops the empty last line before one CRLF.
    return sdp.lineSequence().joinToString("\r\n") { line ->
        if (!line.startsWith("a=fmtp:$payloadType ")) return@joinToString line
        // E.g. "minptime=10;usedtx=0" keeps "minptime=10", then the five fixed values follow.
        val kept = line.substringAfter(' ').split(';').filter { param ->
            param.substringBefore('=').trim() !in
                setOf("useinbandfec", "usedtx", "stereo", "sprop-stereo", "maxaveragebitrate")
        }
        "a=fmtp:$payloadType " + (kept + listOf(
            "useinbandfec=1",
            "usedtx=1",
            "stereo=0",
            "sprop-stereo=0",
            "maxaveragebitrate=32000",
        )).joinToString(";")
    }.trimEnd() + "\r\n"
}
