/*
 * Gives the session fresh ICE servers first, then returns the string from its restartOffer call.
 */
package com.welrilio.messenger.calls

import org.webrtc.PeerConnection

suspend fun AudioCallsRecoverRestart(
    session: WebRtcAudio,
    freshIce: List<PeerConnection.IceServer>,
): String {
    session.updateIceServers(freshIce)
    return session.restartOffer()
}
