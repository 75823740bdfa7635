/*
 * Describes a time-limited relay permit, renders it as newline-separated ASCII for hashing, and
 * parses it from a dot-separated token. Decode splits the token and checks each field's shape. It
 * then builds the permit through its init checks and requires body() to reproduce the decoded
 * bytes exactly, so only the canonical text is accepted.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import kotlin.text.Charsets

data class SealedRelayPermit(
    val authority: String,
    val id: String,
    val issued: Long,
    val expires: Long,
    val maxHelpers: Int,
    val sourceKey: String,
    val receiptKey: String,
) {
    init {
        require(HEX.matches(authority) && HEX.matches(id))
        // Times stay below 2^53 - 1. Expires must be after issued and no more than 86,400,000 ms
        // (24 hours) later.
        require(issued in 1..<MAX_SAFE && expires >= issued + 1 && expires < MAX_SAFE + 1 && expires - issued <= LIFETIME)
        require(maxHelpers in 1..<5 && sourceKey != receiptKey)
        StrangerRelayPermit.publicKey(sourceKey)
        StrangerRelayPermit.publicKey(receiptKey)
    }

    fun body(): ByteArray = listOf(
        DOMAIN,
        authority,
        id,
        issued,
        expires,
        maxHelpers,
        sourceKey,
        receiptKey,
    ).joinToString("\n").toByteArray(Charsets.US_ASCII)

    fun digest(): String = RelayEnvelope.digest(body())

    // Allows the permit to be issued up to two minutes ahead of the local clock.
    fun current(now: Long) {
        // Example: with now = 1,000, issued may be as late as 121,000, but 121,001 fails. Any now
        // at or past expires also fails.
        require(now in 1..<MAX_SAFE + 1 && issued - now <= 120_000L && now < expires) {
            "Sealed relay capability expired"
        }
    }

    data class Decoded(
        val permit: SealedRelayPermit,
        val signature: String,
    )

    companion object {
        const val LIFETIME: Long = 86_400_000L
        private const val DOMAIN = "shumim-sealed-relay-permit-v2"
        internal val HEX = Regex("[a-f0-9]{64}")
        private const val MAX_SAFE: Long = 9007199254740991L
        const val MAX_TOKEN = 1_024

        // The token has three parts: a prefix, the base64 permit body and the base64 signature.
        fun decode(token: String): Decoded {
            require(token.length <= MAX_TOKEN)
            val parts = token.split('.')
            // The first segment must be empty, so a valid token starts with a dot.
            require(parts.size == 3 && parts[0] == "")
            val body = StrangerRelayPermit.base64(parts[1], 650)
            require(body.all { it in 0..<128 })
            require(StrangerRelayPermit.base64(parts[2], 72).size in 8..<73)
            val fields = body.toString(Charsets.US_ASCII).split('\n')
            // Each number needs 1 to 16 digits with no leading zero, so toLong below cannot
            // overflow. The allowed range itself is checked in init.
            require(
                fields.size == 8 &&
                    fields[0] == DOMAIN &&
                    Regex("[1-9][0-9]{0,15}").matches(fields[3]) &&
                    Regex("[1-9][0-9]{0,15}").matches(fields[4]) &&
                    fields[5].matches(Regex("[1-4]"))
            )
            val permit = SealedRelayPermit(
                authority = fields[1],
                id = fields[2],
                issued = fields[3].toLong(),
                expires = fields[4].toLong(),
                maxHelpers = fields[5].toInt(),
                sourceKey = fields[6],
                receiptKey = fields[7],
            )
            require(permit.body().contentEquals(body))
            // The signature is returned in its token text form, not decoded.
            return Decoded(permit, parts[2])
        }
    }
}
