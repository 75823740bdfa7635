package com.welrilio.messenger.touch

import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.webrtc.PeerConnection

/** The peer link of one touch session (the WebRTC data channels in the app). */
interface TouchConnection {
    val link: StateFlow<TouchLink>

    fun points(value: List<ContactPoint>, immediate: Boolean)

    suspend fun offer(): String

    suspend fun answer(sdp: String): String

    suspend fun accept(sdp: String)

    suspend fun close()
}

/** The server side of touch sessions: presence, the session list, ICE servers and sealed signals. */
interface TouchSignalTransport {
    val identity: String

    suspend fun presence()

    suspend fun leave()

    suspend fun list(): List<JSONObject>

    suspend fun listActive(session: String?): List<JSONObject>

    suspend fun name(chat: String): String

    suspend fun ice(): List<PeerConnection.IceServer>

    suspend fun send(chat: String, session: String, signal: String, kind: String, sdp: String = ""): JSONObject

    suspend fun open(session: JSONObject, signal: JSONObject): String

    suspend fun close()
}
