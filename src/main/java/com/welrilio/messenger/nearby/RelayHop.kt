/*
 * Wraps a relay envelope with a 29-byte proof that binds it to one hop of a session, as either a
 * request or a cancellation. seal has NearbyRelayCrypto sign that binding. The receiver decodes
 * the bytes and calls verify with its own session and endpoint ids, which rebuilds the same
 * binding.
 */
package com.welrilio.messenger.nearby

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

/** Authenticated envelope for one hop of a relay request or its cancellation. */
internal data class RelayHop(
    val envelope: RelayEnvelope,
    val proof: String,
    val cancel: Boolean = false,
) {
    init {
        // A 29-byte proof encodes to exactly 40 Base64 characters. Re-encoding and comparing
        // rejects non-canonical text, so encode and decode carry the proof through unchanged.
        require(
            proof.length == 40 && Base64.getDecoder().decode(proof).size == 29 &&
                Base64.getEncoder().encodeToString(Base64.getDecoder().decode(proof)) == proof
        )
    }

    private fun binding(session: String, from: String, to: String): ByteArray {
        require(session.matches(Regex("[a-f0-9]{64}")))
        require(from.matches(Regex("[a-f0-9]{32}")) && to.matches(Regex("[a-f0-9]{32}")) && from != to)
        // The action is part of the signed bytes, so a proof made for a request cannot pass as a
        // cancellation, or the reverse.
        val action = if (cancel) "cancel" else "request"
        return "shumim-relay-hop-$action-v1|$session|$from|$to|${envelope.digest()}"
            .toByteArray(Charsets.US_ASCII)
    }

    fun verify(
        crypto: NearbyRelayCrypto,
        session: String,
        from: String,
        to: String,
    ): RelayEnvelope =
        envelope.also { crypto.verify(binding(session, from, to), proof) }

    fun encode(): ByteArray = ByteArrayOutputStream().also { raw ->
        DataOutputStream(raw).use {
            // The magic word itself carries the cancel flag; no separate flag byte is written.
            it.writeInt(if (cancel) CANCEL_MAGIC else MAGIC)
            it.write(Base64.getDecoder().decode(proof))
            val encoded = envelope.encode()
            it.writeInt(encoded.size)
            it.write(encoded)
        }
    }.toByteArray()

    companion object {
        const val MAX_BYTES = 24_891
        private const val MAGIC = 0x53524831 // SRH1
        private const val CANCEL_MAGIC = 0x53525831 // SRX1

        // Only the leading magic word is checked. The size test keeps readInt from running past
        // the end of a short array.
        fun isHop(bytes: ByteArray): Boolean =
            bytes.size >= 4 &&
                DataInputStream(ByteArrayInputStream(bytes)).readInt() in setOf(MAGIC, CANCEL_MAGIC)

        fun seal(
            envelope: RelayEnvelope,
            crypto: NearbyRelayCrypto,
            session: String,
            from: String,
            to: String,
            cancel: Boolean = false,
        ): RelayHop = RelayHop(envelope, RelayEnvelope.EMPTY_PROOF, cancel)
            .let { it.copy(proof = crypto.seal(it.binding(session, from, to))) }

        fun decode(bytes: ByteArray): RelayHop {
            // 37 is the smallest frame: 4 magic bytes, 29 proof bytes and a 4-byte length.
            require(bytes.size in 37..MAX_BYTES)
            return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                val magic = input.readInt()
                require(magic == MAGIC || magic == CANCEL_MAGIC)
                val proof = ByteArray(29).also(input::readFully)
                    .let(Base64.getEncoder()::encodeToString)
                val length = input.readInt()
                // The length must equal the bytes left exactly, so truncated or trailing data is
                // rejected.
                require(length == input.available() && length <= RelayEnvelope.MAX_BYTES)
                val envelope = ByteArray(length).also(input::readFully)
                    .let(RelayEnvelope::decode)
                RelayHop(
                    envelope = envelope,
                    proof = proof,
                    cancel = magic == CANCEL_MAGIC,
                )
            }
        }
    }
}
