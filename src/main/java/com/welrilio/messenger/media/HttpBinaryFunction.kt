/*
 * Adapts an HttpMessageTransport into a plain function value, so callers can send a binary request
 * with a byte-progress callback.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.network.HttpMessageTransport

private class HttpBinaryFunction(
    private val transport: HttpMessageTransport
) : (String, String, ByteArray?, (Int) -> Unit) -> ByteArray? {
    override fun invoke(
        method: String,
        path: String,
        body: ByteArray?,
        progress: (Int) -> Unit
    ): ByteArray? = transport.binary(method, path, body, progress)
}
