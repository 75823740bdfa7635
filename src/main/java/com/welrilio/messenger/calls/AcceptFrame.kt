/*
 * Hands the string under the frame's "data" key to the session's accept.
 */
package com.welrilio.messenger.calls

import org.json.JSONObject

internal suspend fun acceptFrame(session: WebRtcAudio, frame: JSONObject) {
    session.accept(frame.getString("data"))
}
