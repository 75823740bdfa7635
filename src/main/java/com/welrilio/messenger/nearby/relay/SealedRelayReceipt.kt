/*
 * Holds a delivery receipt for a relay parcel as a parcel id, a ciphertext string and a signature
 * string, with each field checked on construction. verify checks the original parcel against the
 * trust root first. It then calls verifyReference, which resolves the parcel's permit, requires
 * the ids to match and checks the signature over binding() with the permit's receipt key. encode
 * and decode convert the receipt to and from a length-prefixed binary form that starts with a
 * magic int.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope

/** A signed delivery receipt for a sealed relay parcel. */
data class SealedRelayReceipt(
    val parcelId: String,
    val ciphertext: String,
    val signature: String,
) {
    /**
     * Results of the SealedCodec calls are discarded; they run only for their checks, so every
     * instance, including one built by decode, has passed them.
     */
    init {
        require(SealedRelayPermit.HEX.matches(parcelId))
        SealedCodec.cipher(ciphertext)
        SealedCodec.signature(signature)
    }

    /**
     * The signed bytes are a fixed label line, the parcel id and a digest of the decoded
     * ciphertext, so one signature covers both the id and the content.
     */
    internal fun binding(): ByteArray = SealedCodec.ascii(buildString {
        append("shumim-sealed-receipt-signature-v2\n")
        append(parcelId)
        append('\n')
        append(RelayEnvelope.digest(SealedCodec.cipher(ciphertext)))
    })

    fun verify(
        original: SealedRelayParcel,
        trust: SealedRelayTrust,
        now: Long,
    ) {
        // If the parcel check throws, the receipt itself is never examined.
        trust.verify(original, now)
        verifyReference(
            permit = original.permit,
            expectedParcelId = original.id(),
            trust = trust,
            now = now,
        )
    }

    /**
     * Checks the permit token and expected parcel id, then verifies the
     * receipt signature with the permit's receipt key.
     */
    @Suppress("UnusedPrivateMember")
    internal fun verifyReference(
        permit: String,
        expectedParcelId: String,
        trust: SealedRelayTrust,
        now: Long,
    ) {
        val verifiedPermit = trust.permit(permit, now)
        require(parcelId == expectedParcelId)
        StrangerRelayPermit.verify(
            StrangerRelayPermit.publicKey(verifiedPermit.receiptKey),
            binding(),
            signature,
        )
    }

    /**
     * The parcel id has no length prefix, and decode reads back exactly 64 bytes, so only
     * 64-character ids round-trip.
     */
    fun encode(): ByteArray = SealedCodec.output {
        writeInt(MAGIC)
        write(SealedCodec.ascii(parcelId))
        val cipher = SealedCodec.cipher(ciphertext)
        writeInt(cipher.size)
        write(cipher)
        val signatureBytes = SealedCodec.signature(signature)
        writeByte(signatureBytes.size)
        write(signatureBytes)
    }

    companion object {
        const val MAX_BYTES = 25_773
        private const val MAGIC = 0x534D5232

        fun decode(bytes: ByteArray): SealedRelayReceipt {
            // The bounds follow from the field limits: 4+64+4+1052+1+8 = 1,133, and
            // 4+64+4+25,628+1+72 = 25,773.
            require(bytes.size in 1_133..MAX_BYTES)
            return SealedCodec.input(bytes) {
                require(readInt() == MAGIC)
                val parcelId = String(
                    SealedCodec.read(this, 64),
                    Charsets.US_ASCII,
                )
                val cipherSize = readInt()
                require(cipherSize in 1_040 + 12..<25_600 + 29)
                val cipher = SealedCodec.read(this, cipherSize)
                val signatureSize = readUnsignedByte()
                // Requiring the length to equal the bytes left rejects any trailing data.
                require(signatureSize in 8..<73 && signatureSize == available())
                SealedRelayReceipt(
                    parcelId = parcelId,
                    ciphertext = SealedCodec.b64(cipher),
                    signature = SealedCodec.b64(SealedCodec.read(this, signatureSize)),
                )
            }
        }
    }
}
