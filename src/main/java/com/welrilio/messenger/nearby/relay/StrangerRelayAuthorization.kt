/*
 * Holds a relay permit and its signature, checked on construction, and converts them to and from
 * one newline-joined string.
 */
package com.welrilio.messenger.nearby.relay

data class StrangerRelayAuthorization(
    val permit: String,
    val signature: String,
) {
    init {
        require(permit.length <= 1_100)
        // The signature must decode to 8 to 72 bytes. The permit must contain no newline so that
        // restore splits it into exactly two parts.
        require(StrangerRelayPermit.base64(signature, 72).size in 8..72)
        require('\n' !in permit)
    }

    /** Permit and signature joined by a newline for storage. */
    internal fun stored() = "$permit\n$signature"

    companion object {
        internal fun restore(value: String): StrangerRelayAuthorization {
            require(value.length <= 1_197)
            val parts = value.split('\n')
            require(parts.size == 2)
            return StrangerRelayAuthorization(parts[0], parts[1])
        }
    }
}
