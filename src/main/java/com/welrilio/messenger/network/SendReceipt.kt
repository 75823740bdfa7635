/*
 * Result of a send that carries exactly one of a sequence or a device context, and init throws
 * when both or neither is set.
 */
package com.welrilio.messenger.network

data class SendReceipt(
    val sequence: Long? = null,
    val deviceContext: String? = null,
) {
    init {
        require((sequence != null) != (deviceContext != null))
    }
}
