package com.welrilio.messenger.network

internal class ShumNumbersRequest(
    private val transport: SocialMessageTransport
) : (String, String, String?) -> String {
    /**
     * Returns the transport's response string exactly as received, with no parsing.
     */
    override fun invoke(path: String, method: String, encodedJson: String?): String =
        transport.request(path, method, encodedJson)
}
