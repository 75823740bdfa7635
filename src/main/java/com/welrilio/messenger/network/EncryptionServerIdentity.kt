/*
 * Both functions return the endpoint as given, except that the acceptance application id turns the
 * test relay endpoint into an empty string.
 */
package com.welrilio.messenger.network

/**
 * For the acceptance application id, both the test relay URL and an empty endpoint give an empty
 * identity.
 */
internal fun encryptionServerIdentity(endpoint: String, applicationId: String): String {
    val normalized = endpoint.trimEnd(*charArrayOf())
    return if (
        applicationId == "com.welrilio.messenger.acceptance" &&
        normalized in setOf("", "https://relay.example/uzel-v2-test")
    ) {
        ""
    } else {
        normalized
    }
}

/**
 * Only the test relay URL is blanked here, and only for the acceptance build.
 */
internal fun browserAccountServer(endpoint: String, applicationId: String): String {
    val normalized = endpoint.trimEnd(*charArrayOf())
    if (applicationId == "com.welrilio.messenger.acceptance" &&
        normalized == "https://relay.example/uzel-v2-test"
    ) {
        return ""
    }
    return normalized
}
