/*
 * Passes the path, method and optional JSON body straight to the transport, returning its string
 * reply.
 */
package com.welrilio.messenger.network

internal class EncryptionRequest(
    private val transport: SocialMessageTransport
) : (String, String, String?) -> String {
    override fun invoke(path: String, method: String, encodedJson: String?): String =
        transport.request(path, method, encodedJson)
}
