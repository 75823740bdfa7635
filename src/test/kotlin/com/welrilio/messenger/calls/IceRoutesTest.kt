/*
 * Checks hasIceRoutes on small SDP texts built from one session header, one audio section and one
 * host candidate, varying the candidate type, the section's port and whether relay-only routes are
 * demanded.
 */
package com.welrilio.messenger.calls

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which local descriptions carry a usable ICE route for each active media section. */
class IceRoutesTest {
    private val session = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
    private val host = "a=candidate:1 1 udp 2122260223 192.0.2.10 50000 typ host generation 0\r\n"

    @Test
    fun hostCandidatePassesAndAClosedSectionOrRelayOnlyDemandDoesNot() {
        val sdp = session + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n" + host
        assertTrue(hasIceRoutes(sdp, relayOnly = false))
        assertFalse(hasIceRoutes(sdp, relayOnly = true))
        assertTrue(hasIceRoutes(sdp.replace("typ host", "typ relay raddr 0.0.0.0 rport 0"), relayOnly = true))
        // Port 0 in the m= line marks the section closed, so its host candidate yields no route.
        assertFalse(hasIceRoutes(session + "m=audio 0 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n" + host, relayOnly = false))
        // The same open section with no candidate line has no route.
        assertFalse(hasIceRoutes(session + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n", relayOnly = false))
    }
}
