/*
 * Passes the "sdp" string from the JSON object to the session's accept.
 */
package com.welrilio.messenger.calls

import org.json.JSONObject

internal suspend fun acceptSdp(session: WebRtcAudio, data: JSONObject) {
    session.accept(data.getString("sdp"))
}
