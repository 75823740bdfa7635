/*
 * Declares the suspending operations a call uses: availability and restart checks, ICE servers,
 * call listing, chat name and avatar lookup, and JSON-based opening and signalling.
 */
package com.welrilio.messenger.calls

import org.json.JSONObject
import org.webrtc.PeerConnection

interface CallTransport {
    val identity: String

    suspend fun available(): Boolean

    suspend fun supportsRestart(): Boolean

    suspend fun ice(): List<PeerConnection.IceServer>

    suspend fun list(): List<JSONObject>

    suspend fun name(chat: String): String

    suspend fun avatar(chat: String): String?

    suspend fun open(call: JSONObject, signal: JSONObject): JSONObject

    suspend fun send(
        chat: String,
        call: String,
        signal: String,
        kind: String,
        data: String = ""
    ): JSONObject
}
