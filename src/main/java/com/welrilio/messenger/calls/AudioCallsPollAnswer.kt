/*
 * Passes the JSON object's "sdp" string to the session and returns its answer.
 */
package com.welrilio.messenger.calls

import org.json.JSONObject

suspend fun AudioCallsPollAnswer(session: WebRtcAudio, data: JSONObject): String =
    session.answer(data.getString("sdp"))
