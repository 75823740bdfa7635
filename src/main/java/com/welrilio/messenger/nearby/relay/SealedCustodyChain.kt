/*
 * Builds, checks and serializes a signed custody chain for a sealed relay parcel. The chain has a
 * root signature naming the first helper, then at most three hops, each signed by the previous
 * holder. authorize creates the root and delegate appends one hop; both re-verify the new chain
 * before returning it. verifyReference walks the hops, checking each signature against a running
 * path digest and rejecting repeated aliases, reused keys and helper keys equal to the permit's
 * source or receipt key. encode and decode use a length-prefixed binary layout with a magic
 * header, capped at MAX_BYTES.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.Collections

class SealedCustodyChain private constructor(
    val first: String,
    val signature: String,
    hops: List<Hop>,
) {
    /**
     * Construction decodes the token and parses the signature, so a malformed hop is rejected when
     * it is built, including during decode.
     */
    data class Hop(val next: String, val signature: String) {
        init {
            SealedHelperIdentity.decode(next)
            sig(signature)
        }
    }

    /**
     * Copies the list before wrapping it, so later changes to the caller's list cannot change the
     * chain.
     */
    val hops: List<Hop> = Collections.unmodifiableList(ArrayList(hops))

    init {
        SealedHelperIdentity.decode(first)
        sig(signature)
        // With MAX_HELPERS at 4 this allows up to three hops, so at most four holders including
        // first.
        require(hops.size < MAX_HELPERS)
    }

    data class Verified internal constructor(
        val holders: List<SealedHelperIdentity>,
        val expires: Long,
        val id: String,
    ) {
        /**
         * Never empty, because verifyReference always seeds holders with the first helper.
         */
        val holder: SealedHelperIdentity get() = holders.last()
    }

    /**
     * Checks the parcel against trust first, then checks the chain against that parcel's permit
     * and id.
     */
    fun verify(parcel: SealedRelayParcel, trust: SealedRelayTrust, now: Long): Verified {
        trust.verify(parcel, now)
        return verifyReference(parcel.permit, parcel.id(), trust, now)
    }

    internal fun verifyReference(
        permit: String,
        parcelId: String,
        trust: SealedRelayTrust,
        now: Long,
    ): Verified {
        require(SealedRelayPermit.HEX.matches(parcelId))
        require(encode().size <= MAX_BYTES)
        val relayPermit = trust.permit(permit, now)
        // The permit can lower the limit further: with maxHelpers 2, only one hop passes.
        require(hops.size < relayPermit.maxHelpers)
        val holders = mutableListOf(trust.identity(first, now))
        val aliases = mutableSetOf(holders.single().id)
        // Seeding the set with the source and receipt keys makes any helper reusing either key
        // fail the add below.
        val keys = mutableSetOf(relayPermit.sourceKey, relayPermit.receiptKey)
        require(keys.add(holders.single().publicKey)) { "Source/receipt key reused as helper" }

        val permitKey = StrangerRelayPermit.publicKey(relayPermit.sourceKey)
        StrangerRelayPermit.verify(permitKey, rootBinding(parcelId, first), signature)
        // Each hop signs this digest of the path so far, so replacing or reordering an earlier
        // holder breaks every later signature.
        var currentId = logicalId(parcelId, listOf(first))
        // Each hop must be signed by the previous holder over the path built so far.
        hops.forEach { hop ->
            val identity = trust.identity(hop.next, now)
            require(aliases.add(identity.id)) { "Repeated helper alias or signing key" }
            require(keys.add(identity.publicKey)) { "Repeated helper alias or signing key" }
            val previousKey = StrangerRelayPermit.publicKey(holders.last().publicKey)
            StrangerRelayPermit.verify(previousKey, hopBinding(currentId, hop.next), hop.signature)
            holders += identity
            // After the add, holders.size - 1 counts the hops processed: after hop 0 the size is
            // 2, take(1) yields hop 0's token, and the path becomes first plus that token.
            currentId = logicalId(parcelId, listOf(first) + hops.take(holders.size - 1).map { it.next })
        }
        return Verified(
            holders = Collections.unmodifiableList(holders),
            expires = minOf(relayPermit.expires, holders.minOf { it.expires }),
            id = currentId,
        )
    }

    fun verifyHolder(
        parcel: SealedRelayParcel,
        trust: SealedRelayTrust,
        localIdentity: String,
        now: Long,
    ): Verified {
        val verified = verify(parcel, trust, now)
        require(verified.holder == trust.identity(localIdentity, now)) {
            "Different custody holder"
        }
        return verified
    }

    fun delegate(
        parcel: SealedRelayParcel,
        trust: SealedRelayTrust,
        next: String,
        now: Long,
        sign: (ByteArray) -> String,
    ): SealedCustodyChain {
        val verified = verify(parcel, trust, now)
        val permit = trust.permit(parcel.permit, now)
        val nextIdentity = trust.identity(next, now)
        // Mirrors the check in verifyReference: with h hops there are h + 1 holders, and after
        // appending, h + 1 must still be below maxHelpers.
        require(verified.holders.size < permit.maxHelpers)
        require(verified.holders.none { it.id == nextIdentity.id || it.publicKey == nextIdentity.publicKey })
        require(nextIdentity.publicKey != permit.sourceKey && nextIdentity.publicKey != permit.receiptKey)
        // verified.id is the digest of the current full path, which is the value verifyReference
        // uses when it checks the new hop. The verify call that follows rejects a bad signature
        // from sign.
        val chain = SealedCustodyChain(first, signature, hops + Hop(next, sign(hopBinding(verified.id, next))))
        chain.verify(parcel, trust, now)
        return chain
    }

    fun encode(): ByteArray {
        val encoded = output { data ->
            data.writeInt(MAGIC)
            token(data, first)
            signature(data, signature)
            // A single byte is enough because the constructor keeps hops below MAX_HELPERS.
            data.writeByte(hops.size)
            hops.forEach {
                token(data, it.next)
                signature(data, it.signature)
            }
        }
        require(encoded.size <= MAX_BYTES)
        return encoded
    }

    companion object {
        const val MAX_BYTES = 4_096

        fun authorize(
            parcel: SealedRelayParcel,
            trust: SealedRelayTrust,
            first: String,
            now: Long,
            sign: (ByteArray) -> String,
        ): SealedCustodyChain {
            val permit = trust.verify(parcel, now)
            val firstIdentity = trust.identity(first, now)
            require(firstIdentity.publicKey != permit.sourceKey)
            require(firstIdentity.publicKey != permit.receiptKey)
            val chain = SealedCustodyChain(first, sign(rootBinding(parcel.id(), first)), emptyList())
            chain.verify(parcel, trust, now)
            return chain
        }

        fun decode(bytes: ByteArray): SealedCustodyChain {
            // Rejects inputs too short to hold the header, first token, signature and count.
            require(bytes.size in 16..MAX_BYTES)
            return DataInputStream(ByteArrayInputStream(bytes)).use { data ->
                require(data.readInt() == MAGIC)
                val firstToken = token(data)
                val firstSignature = signature(data)
                val count = data.readUnsignedByte()
                require(count < MAX_HELPERS)
                val hops = List(count) { Hop(token(data), signature(data)) }
                // Trailing bytes after the last hop make the input invalid.
                require(data.available() == 0)
                SealedCustodyChain(firstToken, firstSignature, hops)
            }
        }

        /**
         * Bindings commit to a digest of the decoded identity body rather than the raw token text.
         */
        private fun certificateId(token: String): String =
            RelayEnvelope.digest(SealedHelperIdentity.decode(token).identity.body())

        /**
         * Including the token count keeps paths of different lengths in separate payloads.
         */
        private fun logicalId(parcelId: String, tokens: List<String>): String =
            RelayEnvelope.digest(
                binding(
                    "path",
                    parcelId,
                    tokens.size.toString(),
                    *tokens.map(::certificateId).toTypedArray(),
                ),
            )

        private fun rootBinding(parcelId: String, first: String): ByteArray =
            binding("authorize", parcelId, certificateId(first))

        private fun hopBinding(prefix: String, next: String): ByteArray =
            binding("delegate", prefix, certificateId(next))

        // Domain-separated, newline-joined signing payload.
        private fun binding(kind: String, vararg parts: String): ByteArray =
            (listOf("shumim-sealed-custody-$kind-v2") + parts)
                .joinToString("\n")
                .toByteArray(Charsets.US_ASCII)

        /**
         * Parsing is delegated to StrangerRelayPermit.base64 with a 72-byte bound; the decoded
         * length must also be between 8 and 72.
         */
        private fun sig(value: String): ByteArray =
            StrangerRelayPermit.base64(value, 72).also {
                require(it.size in 8..72)
            }
        private fun signature(out: DataOutputStream, value: String) {
            val bytes = sig(value)
            out.writeByte(bytes.size)
            out.write(bytes)
        }
        private fun signature(input: DataInputStream): String {
            val length = input.readUnsignedByte()
            require(length in 8..72)
            // The signature is returned as standard Base64 text, the same form that encode later
            // passes back through sig.
            return Base64.getEncoder().encodeToString(raw(input, length))
        }

        private fun token(out: DataOutputStream, value: String) {
            SealedHelperIdentity.decode(value)
            val bytes = value.toByteArray(Charsets.US_ASCII)
            // Written as a two-byte length, but decode accepts only 1 to 700 bytes, so longer
            // tokens encode yet cannot be decoded.
            out.writeShort(bytes.size)
            out.write(bytes)
        }
        private fun token(input: DataInputStream): String {
            val length = input.readUnsignedShort()
            require(length in 1..700)
            return String(raw(input, length), Charsets.US_ASCII).also {
                // Decoding as US_ASCII replaces bytes at or above 0x80 with U+FFFD, so this check
                // rejects any non-ASCII input byte.
                require(it.all { ch -> ch.code < 0x80 })
                SealedHelperIdentity.decode(it)
            }
        }

        // Reads exactly size bytes, refusing lengths beyond what is left in the input.
        private fun raw(input: DataInputStream, size: Int): ByteArray {
            require(size >= 0)
            // For the in-memory stream used by decode, available() is the count of bytes left, so
            // an oversized length fails before the array is allocated.
            require(size <= input.available())
            val value = ByteArray(size)
            input.readFully(value)
            return value
        }
        /**
         * use closes the data stream before toByteArray runs, so all written bytes are in the
         * buffer.
         */
        private fun output(block: (DataOutputStream) -> Unit): ByteArray =
            ByteArrayOutputStream().also { buffer ->
                DataOutputStream(buffer).use(block)
            }.toByteArray()
        private const val MAX_HELPERS = 4
        private const val MAGIC = 0x53435032
    }
}
