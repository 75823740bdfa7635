/*
 * Implements the call transport for one device identity. Call capability flags and peer details
 * come from the local message database, while ICE servers, the call list and signals go over an
 * HTTP transport. Every request authorizes with credentials loaded for the identity captured at
 * construction. Signals are sealed or opened through direct encryption before or after crossing
 * the network. send and open share one mutex, so sealing, opening and the cache of sealed bodies
 * never run concurrently, and each public method runs on the IO dispatcher.
 */
package com.welrilio.messenger.calls

import android.content.Context
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.TransportException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.PeerConnection

internal class CallClient(
    private val context: Context,
    private val config: NetworkConfig = NetworkConfig.fromBuild(),
) : CallTransport {
    override val identity: String = DeviceIdentity(context).id
    private val credentials = DeviceCredentialStore(context)
    private val database = MessageDatabase(context, identity)
    // Authorization is refused once the device identity no longer matches the one this client was built for.
    private val transport = HttpMessageTransport(
        config,
        { if (DeviceIdentity(context).id == identity) credentials.load(identity)?.authorizationHeader ?: throw TransportException("Sign in required", false, true) else throw TransportException("Account changed", false, true) },
    )
    private val signaling = Mutex()
    /**
     * Insertion-ordered map from "call:signal" to a content fingerprint and the sealed request
     * body; it is only read or written while holding the signaling mutex.
     */
    private val wireCache = LinkedHashMap<String, Pair<String, String>>()
    private val encryption = DirectEncryption(database, config.encryptionServerId, identity) { method, path, body -> transport.request(method, path, body) }
    private val callList = CallListCache { transport.conditionalCallList(it) }
    /**
     * Calls count as available only when config enables them, credentials exist for this identity,
     * and the stored "calls-supported" flag is exactly "1".
     */
    override suspend fun available(): Boolean = withContext(Dispatchers.IO) { config.isEnabled && credentials.load(identity) != null && socialValue(database, "calls-supported") == "1" }
    override suspend fun supportsRestart(): Boolean = withContext(Dispatchers.IO) { socialValue(database, "call-restarts-supported") == "1" }
    override suspend fun list(): List<JSONObject> = withContext(Dispatchers.IO) { callList.list() }
    override suspend fun ice(): List<PeerConnection.IceServer> = withContext(Dispatchers.IO) {
        // Each server entry must carry urls, username and credential; a missing field throws from
        // getJSONArray or getString.
        val servers = JSONObject(transport.request("GET", "/v2/calls/ice", null)).getJSONArray("iceServers")
        servers.objects().map { server ->
            val urls = server.getJSONArray("urls").let { list -> List(list.length()) { list.getString(it) } }
            PeerConnection.IceServer.builder(urls).setUsername(server.getString("username")).setPassword(server.getString("credential")).createIceServer()
        }
    }
    override suspend fun send(chat: String, call: String, signal: String, kind: String, data: String): JSONObject = withContext(Dispatchers.IO) {
        // Before sealing, an offer requires the server to report audioCalls equal to 2; any other
        // value fails with an upgrade-required error, including an absent field, which optInt
        // reads as 0.
        if (kind == "offer" && JSONObject(transport.request("GET", "/v1/capabilities", null)).optInt("audioCalls") != 2) throw TransportException(uiText(R.string.copy_90ec4b1cecc3, "Для звонков нужно обновление сервера"), false, errorCode = "call_protocol_upgrade_required")
        val path = if (kind == "offer") "/v2/direct/$chat/calls" else "/v2/calls/$call/signals"
        val key = "$call:$signal"
        // This local shadows the identity property and fingerprints the signal's content, not the
        // device.
        val identity = "$chat:$kind:$data"
        // A sealed body is cached per call and signal; a repeated signal must carry the same content.
        val body = signaling.withLock {
            val cached = wireCache[key]
            // If a call and signal pair returns with a different chat, kind or data, check throws
            // IllegalStateException; a matching repeat reuses the stored body instead of sealing
            // again.
            if (cached != null) { check(cached.first == identity); cached.second } else {
                val protected = withPreparedCallKeys({ encryption.callProtectionReady(chat) }, { encryption.refresh(chat); Unit }) { encryption.sealCall(chat, call, signal, kind, data).toString() }
                val request = when (kind) { "offer" -> JSONObject().put("callId", call); else -> JSONObject().put("signalId", signal).put("kind", kind) }
                    .put("payload", protected).toString()
                wireCache[key] = identity to request
                // Keeps the cache at 256 entries: adding a 257th key evicts the earliest-inserted
                // one.
                if (wireCache.size > 256) wireCache.remove(wireCache.keys.first())
                request
            }
        }
        var response: String? = null
        // Posts at most twice with the same body. A retryable TransportException on the first
        // attempt triggers one more try; a non-retryable one, or any failure on the second
        // attempt, propagates.
        for (attempt in 0 until 2) { try { response = transport.request("POST", path, body); break } catch (error: TransportException) { if (!error.retryable || attempt == 1) throw error } }
        // requireNotNull cannot fail here, because the loop either sets response and breaks or
        // throws.
        JSONObject(requireNotNull(response)).getJSONObject("call")
    }
    override suspend fun open(call: JSONObject, signal: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val chat = call.getString("conversationId")
        val payload = JSONObject(signal.getString("payload"))
        signaling.withLock {
            // The payload's contextId goes to the readiness check; optString yields an empty
            // string when it is missing.
            withPreparedCallKeys({ encryption.callProtectionReady(chat, payload.optString("contextId")) }, { encryption.refresh(chat); Unit }) { encryption.openCall(chat, call.getString("id"), signal.getString("id"), signal.getString("kind"), signal.getString("sender"), payload) }
        }
    }
    override suspend fun avatar(chat: String): String? = withContext(Dispatchers.IO) { socialSnapshot(database)?.conversations?.firstOrNull { it.conversationId == chat }?.peer?.avatarId }
    /**
     * When there is no snapshot, no matching conversation or no display name, a localized default
     * contact label is returned.
     */
    override suspend fun name(chat: String): String = withContext(Dispatchers.IO) { socialSnapshot(database)?.conversations?.firstOrNull { it.conversationId == chat }?.peer?.displayName ?: uiText(R.string.copy_044b7e63d364, "Контакт shumIM") }
}
