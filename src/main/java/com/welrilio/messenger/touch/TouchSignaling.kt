/*
 * Carries touch-call signaling between this device and the server over HTTP: presence, call lists,
 * ICE servers, and encrypted offer and answer signals. Outgoing SDP is wrapped in a fixed type and
 * capability JSON, sealed by DirectEncryption and then posted. Incoming signals are opened the
 * same way, and the wrapper is checked before the SDP is returned. Every database-backed step runs
 * under one mutex, and close() takes that mutex too, so it waits for running work and later steps
 * fail.
 */
package com.welrilio.messenger.touch

import android.content.Context
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.withPreparedCallKeys
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.TransportException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.PeerConnection

class TouchSignaling(context: Context) : TouchSignalTransport {
    override val identity = DeviceIdentity(context).id
    private val config = NetworkConfig.fromBuild()
    private val credentials = DeviceCredentialStore(context)
    private val db = MessageDatabase(context, identity)
    /**
     * Read and written only while databaseAccess is held, which orders it against close().
     */
    private var closed = false
    private val databaseAccess = Mutex()
    private val http = HttpMessageTransport(config) {
        // Runs for each request: it fails if the device id no longer matches the one captured at
        // construction, and throws a sign-in-required error when no credential is stored.
        check(com.welrilio.messenger.network.DeviceIdentity(context).id == identity)
        credentials.load(identity)?.authorizationHeader
            ?: throw com.welrilio.messenger.network.TransportException("Sign in required", false, true)
    }
    private val encryption = DirectEncryption(db, config.encryptionServerId, identity, http::request)

    // Serializes database access and rejects any use after close().
    private suspend fun <T> usingDatabase(block: suspend () -> T): T {
        databaseAccess.withLock {
            // After close() this throws IllegalStateException instead of touching the closed
            // database.
            check(!closed)
            return block()
        }
    }

    override suspend fun presence() = withContext(Dispatchers.IO) {
        http.request("POST", "/v2/touch/presence", "{\"version\":2}")
        Unit
    }
    override suspend fun leave() = withContext(Dispatchers.IO) { http.request("DELETE", "/v2/touch/presence", null); Unit }
    override suspend fun list() = withContext(Dispatchers.IO) {
        JSONObject(http.request("GET", "/v2/touch", null)).getJSONArray("calls").objects()
    }
    override suspend fun listActive(session: String?) = withContext(Dispatchers.IO) {
        val query = buildString {
            append("?heartbeat=explicit")
            // With a session of "a b" the query becomes "?heartbeat=explicit&active=a+b"; with
            // null only the heartbeat flag is sent.
            if (session != null) append("&active=").append(URLEncoder.encode(session, "UTF-8"))
        }
        JSONObject(http.request("GET", "/v2/touch$query", null)).getJSONArray("calls").objects()
    }
    override suspend fun name(chat: String) = withContext(Dispatchers.IO) {
        usingDatabase {
            // The localized default is used when there is no snapshot, no matching conversation,
            // or no display name.
            socialSnapshot(db)?.conversations?.firstOrNull { it.conversationId == chat }?.peer?.displayName
                ?: uiText(R.string.copy_8a272db26c10, "Собеседник")
        }
    }
    override suspend fun ice() = withContext(Dispatchers.IO) {
        val servers = JSONObject(http.request("GET", "/v2/touch/ice", null)).getJSONArray("iceServers").objects()
        servers.map { value ->
            val urls = value.getJSONArray("urls"); PeerConnection.IceServer.builder(List(urls.length()) { index -> urls.getString(index) })
                .setUsername(value.getString("username")).setPassword(value.getString("credential")).createIceServer()
        }
    }
    override suspend fun send(chat: String, session: String, signal: String, kind: String, sdp: String) = withContext(Dispatchers.IO) {
        val payload = JSONObject().put("type", "shumim-touch-v2").put("capability", "contact-ellipse/in-call/maxPointers=4")
            .put("sdp", sdp).toString()
        var sealed: String? = null
        // Only sealing holds the lock; the POST below runs after release, so network time does not
        // block other database users.
        usingDatabase {
            withPreparedCallKeys(
                { encryption.callProtectionReady(chat) },
                { encryption.refresh(chat) },
                { sealed = encryption.sealCall(chat, session, signal, kind, payload).toString() },
            )
        }
        // Offers are posted to the conversation with the call id; any other kind goes to the
        // session's signal list with its signal id and kind.
        val url = if (kind == "offer") "/v2/direct/$chat/touch" else "/v2/touch/$session/signals"
        val body = (if (kind == "offer") JSONObject().put("callId", session) else JSONObject().put("signalId", signal).put("kind", kind))
            .put("payload", requireNotNull(sealed)).toString()
        // One retry for transport errors marked as retryable.
        repeat(2) { attempt -> try {
            return@withContext JSONObject(http.request("POST", url, body)).getJSONObject("call")
        } catch (error: TransportException) { if (!error.retryable || attempt == 1) throw error } }
        // Reached only if both attempts neither return nor throw.
        error("Unreachable")
    }
    override suspend fun open(session: JSONObject, signal: JSONObject) = withContext(Dispatchers.IO) {
        val conversationId = session.getString("conversationId")
        val envelope = JSONObject(signal.getString("payload"))
        var data: JSONObject? = null
        usingDatabase {
            withPreparedCallKeys(
                { encryption.callProtectionReady(conversationId, envelope.optString("contextId")) },
                { encryption.refresh(conversationId) },
                {
                    data = encryption.openCall(
                        conversationId, session.getString("id"), signal.getString("id"),
                        signal.getString("kind"), signal.getString("sender"), envelope,
                    )
                },
            )
        }
        val payload = JSONObject(requireNotNull(data).getString("data"))
        // Accepts only the exact wrapper that send() writes; anything else throws
        // IllegalArgumentException.
        require(payload.getString("type") == "shumim-touch-v2" && payload.getString("capability") == "contact-ellipse/in-call/maxPointers=4")
        payload.getString("sdp")
    }
    /**
     * Taking the lock lets a running database block finish before the database closes.
     */
    override suspend fun close() = withContext(Dispatchers.IO) { databaseAccess.withLock { closed = true; db.close() } }
}
