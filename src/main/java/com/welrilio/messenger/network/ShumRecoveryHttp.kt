package com.welrilio.messenger.network

import java.net.URI
import org.json.JSONObject

/**
 * JSON calls of account recovery: https only, or http to a loopback host when allowed. Calls
 * without a bearer send no Authorization header.
 */
internal class ShumRecoveryHttp(private val serverUrl: String, allowLoopback: Boolean) {
    init {
        val uri = URI(serverUrl)
        require(
            uri.scheme == "https" ||
                (allowLoopback && uri.scheme == "http" && uri.host in setOf("", "localhost", "[::1]")),
        )
    }

    fun request(method: String, path: String, body: JSONObject? = null, bearer: DeviceCredential? = null): JSONObject =
        JSONObject(
            HttpMessageTransport(NetworkConfig(serverUrl)) { bearer?.authorizationHeader.orEmpty() }
                .request(method, path, body?.toString()),
        )
}
