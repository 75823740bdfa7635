/*
 * Parses and validates a time-limited helper identity token signed under an authority. decode
 * splits the dot-separated token, base64-decodes the ASCII body and signature, and rebuilds the
 * identity from six newline-separated fields. It then requires body() to reproduce the decoded
 * bytes exactly. The init block checks hex ids, timestamp ranges and the key format, and current
 * tests the validity window. The signature is returned as text and is not verified here.
 */
package com.welrilio.messenger.nearby.relay

data class SealedHelperIdentity(
    val authority: String,
    val id: String,
    val issued: Long,
    val expires: Long,
    val publicKey: String
) {
    init {
        require(SealedRelayPermit.HEX.matches(authority) && SealedRelayPermit.HEX.matches(id))
        // The lifetime is capped at one day: issued 1,000 with expires 86,401,000 passes, and one
        // millisecond more fails.
        require(issued in 1..<MAX_SAFE && expires in issued + 1..<MAX_SAFE + 1 && expires - issued <= 86_400_000L)
        StrangerRelayPermit.publicKey(publicKey)
    }

    fun body(): ByteArray = listOf("shumim-sealed-helper-v2", authority, id, issued, expires, publicKey)
        .joinToString("\n").toByteArray(Charsets.US_ASCII)

    // Accepts an issue time at most two minutes in the future.
    fun current(now: Long) {
        require(now in 1..<MAX_SAFE + 1 && issued - now <= 120_000L && now < expires)
    }

    override fun toString(): String =
        "SealedHelperIdentity(authority=$authority$id, issued=$issued, expires=$expires, publicKey=$publicKey)"

    data class Decoded(val identity: SealedHelperIdentity, val signature: String)

    companion object {
        private const val MAX_SAFE = 9_007_199_254_740_991L
        fun decode(token: String): Decoded {
            require(token.length <= 700)
            val parts = token.split('.')
            require(parts.size == 3 && parts[0] == "")
            val body = StrangerRelayPermit.base64(parts[1], 440).also { value -> require(value.all { it in 0..<0x80 }) }
            require(StrangerRelayPermit.base64(parts[2], 72).size in 8..<73)
            val fields = String(body, Charsets.US_ASCII).split('\n')
            require(fields.size == 6 && fields[0] == "shumim-sealed-helper-v2")
            require(Regex("[1-9][0-9]{0,15}").matches(fields[3]) && Regex("[1-9][0-9]{0,15}").matches(fields[4]))
            val identity = SealedHelperIdentity(fields[1], fields[2], fields[3].toLong(), fields[4].toLong(), fields[5])
            // A byte-for-byte comparison with the re-encoded body rejects any non-canonical
            // encoding.
            require(identity.body().contentEquals(body))
            return Decoded(identity, parts[2])
        }
    }
}
