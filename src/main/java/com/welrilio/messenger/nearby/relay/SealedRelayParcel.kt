/*
 * Packs a permit token, ciphertext and signature into a length-prefixed binary parcel and parses
 * it back. Decode checks every length before reading and builds the result through the same
 * constructor checks.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import kotlin.text.Charsets

data class SealedRelayParcel(
    val permit: String,
    val ciphertext: String,
    val signature: String,
) {
    /**
     * Running these parsers here makes a field they reject fail when the parcel is built, not
     * later in binding or encode.
     */
    init {
        SealedRelayPermit.decode(permit)
        SealedCodec.cipher(ciphertext)
        SealedCodec.signature(signature)
    }

    /**
     * Joins a label, the permit digest and the ciphertext digest with newlines. The signature is
     * left out, so id stays the same when only the signature differs.
     */
    internal fun binding(): ByteArray = SealedCodec.ascii(
        listOf(
            "shumim-sealed-parcel-v2",
            SealedRelayPermit.decode(permit).permit.digest(),
            RelayEnvelope.digest(SealedCodec.cipher(ciphertext)),
        ).joinToString("\n")
    )

    fun id(): String = RelayEnvelope.digest(binding())

    // Layout: magic, permit token (short length), ciphertext (int length), signature (byte length).
    fun encode(): ByteArray = SealedCodec.output { val it = this
        it.writeInt(MAGIC)
        val token = SealedCodec.ascii(permit)
        it.writeShort(token.size)
        it.write(token)
        val box = SealedCodec.cipher(ciphertext)
        it.writeInt(box.size)
        it.write(box)
        val proof = SealedCodec.signature(signature)
        it.writeByte(proof.size)
        it.write(proof)
    }

    companion object {
        const val MAX_BYTES = 26_735
        private const val MAGIC = 0x534D5032

        fun decode(bytes: ByteArray): SealedRelayParcel {
            // 26,735 is the largest valid layout: 4 magic + 2 + 1,024 token + 4 + 25,628
            // ciphertext + 1 + 72 signature.
            require(bytes.size in 1_071..MAX_BYTES)
            return SealedCodec.input(bytes) { val it = this
                require(it.readInt() == MAGIC)
                val tokenSize = it.readUnsignedShort()
                require(tokenSize in 1..<1_025)
                val tokenBytes = SealedCodec.read(it, tokenSize)
                // Kotlin bytes are signed, so this rejects any byte with the high bit set and
                // keeps the token 7-bit ASCII.
                require(tokenBytes.all { byte -> byte in 0..<128 })
                val cipherSize = it.readInt()
                require(cipherSize in 1_052..<25_629)
                val cipherBytes = SealedCodec.read(it, cipherSize)
                val proofSize = it.readUnsignedByte()
                // The signature must fill exactly the bytes that remain, so any trailing bytes
                // after it are rejected.
                require(proofSize in 8..<73 && proofSize == it.available())
                SealedRelayParcel(
                    permit = String(tokenBytes, Charsets.US_ASCII),
                    ciphertext = SealedCodec.b64(cipherBytes),
                    signature = SealedCodec.b64(SealedCodec.read(it, proofSize)),
                )
            }
        }
    }
}
