/*
 * Gives the session fresh ICE servers first, then answers the JSON object's "sdp" string.
 */
package com.welrilio.messenger.calls

import org.json.JSONObject
import org.webrtc.PeerConnection

suspend fun AudioCallsPollAnswerIce(
    session: WebRtcAudio,
    freshIce: List<PeerConnection.IceServer>,
    data: JSONObject,
): String {
    session.updateIceServers(freshIce)
    return session.answer(data.getString("sdp"))
}
