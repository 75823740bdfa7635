/*
 * Turns a server-certified relay identity token into an identity and its signature. decode splits
 * the token with StrangerRelayPermit.signedToken, rebuilds the identity from six newline-separated
 * ASCII fields and returns it with the signature.
 */
package com.welrilio.messenger.nearby.relay

/**
 * A relay identity the server certified: [owner] may help strangers with the key [publicKey]
 * until [expires]. The token has the layout of [StrangerRelayPermit] tokens.
 */
data class StrangerRelayIdentity(
    val authority: String,
    val id: String,
    val owner: String,
    val issued: Long,
    val expires: Long,
    val publicKey: String,
) {
    init {
        // An identity lasts at most one day: issued 1000 with expires 86_401_000 passes, and one
        // millisecond later fails.
        require(UUID_PATTERN.matches(owner) && issued in 1..<expires && expires - issued <= 86_400_000L)
        StrangerRelayPermit.publicKey(publicKey)
    }

    fun body(): ByteArray = listOf(authority, id, owner, issued, expires, publicKey)
        .joinToString("\n").toByteArray(Charsets.US_ASCII)

    data class Decoded(val identity: StrangerRelayIdentity, val signature: String)

    companion object {
        val UUID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        fun decode(token: String): Decoded {
            val (body, signature) = StrangerRelayPermit.signedToken(token, 700)
            val fields = String(body, Charsets.US_ASCII).split('\n')
            require(fields.size == 6)
            val identity = StrangerRelayIdentity(fields[0], fields[1], fields[2], fields[3].toLong(), fields[4].toLong(), fields[5])
            // The body is re-serialized and compared, so numbers like "+5" that toLong accepts but
            // body() writes as "5" are refused.
            require(identity.body().contentEquals(body))
            return Decoded(identity, signature)
        }
    }
}
