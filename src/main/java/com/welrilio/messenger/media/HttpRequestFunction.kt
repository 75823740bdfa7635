/*
 * Wraps HttpMessageTransport.request as a three-argument function value that returns the text
 * response, or null when the transport returns null.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.network.HttpMessageTransport

private class HttpRequestFunction(
    private val transport: HttpMessageTransport
) : (String, String, String?) -> String? {
    override fun invoke(method: String, path: String, body: String?): String? = transport.request(
        method = method,
        path = path,
        body = body
    )
}
