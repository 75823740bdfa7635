/*
 * Builds, signs, encodes and checks the envelope that carries a sealed relay parcel and its
 * custody chain over the internet. The holder signs an ASCII binding of the parcel id and the
 * verified chain id. create checks the chain for the local certificate, signs, then re-runs verify
 * and encode, so a bad envelope fails before it is returned. decode enforces sizes and an exact
 * key set before building the object.
 */
package com.welrilio.messenger.nearby.relay

import java.util.Base64
import org.json.JSONObject

/** Upload envelope carrying a sealed parcel, its custody chain and the holder's signature over both. */
class SealedInternetUpload private constructor(
    val parcel: SealedRelayParcel,
    val chain: SealedCustodyChain,
    val signature: String,
) {
    fun verify(trust: SealedRelayTrust, now: Long): SealedCustodyChain.Verified {
        // The chain check runs first because it yields the holder key and path id that the
        // signature covers.
        val verified = chain.verify(parcel, trust, now)
        StrangerRelayPermit.verify(
            StrangerRelayPermit.publicKey(verified.holder.publicKey),
            binding(parcel.id(), verified.id), signature,
        )
        return verified
    }

    fun encode(): String {
        val raw = JSONObject().put("parcel", parcel.encode().toBase64())
            .put("chain", chain.encode().toBase64()).put("signature", signature).toString()
        // The cap matches the one decode accepts, so an encoded envelope is never rejected for
        // length.
        require(raw.length <= 44_000); return raw
    }

    companion object {
        private fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

        private fun binding(parcelId: String, pathId: String): ByteArray =
            "welrilio-sealed-internet-upload-v2\n$parcelId\n$pathId".toByteArray(Charsets.US_ASCII)

        internal fun create(
            parcel: SealedRelayParcel,
            chain: SealedCustodyChain,
            localCertificate: String,
            trust: SealedRelayTrust,
            now: Long,
            sign: (ByteArray) -> String,
        ): SealedInternetUpload {
            val verified = chain.verifyHolder(parcel, trust, localCertificate, now)
            return SealedInternetUpload(parcel, chain, sign(binding(parcel.id(), verified.id))).also {
                // Both results are discarded. The calls exist to make create throw on an invalid
                // signature or an oversized envelope.
                it.verify(trust, now); it.encode()
            }
        }

        fun decode(raw: String): SealedInternetUpload {
            require(raw.length in 2..44_000)
            val json = JSONObject(raw)
            // Extra or missing keys are rejected, not ignored.
            require(json.keys().asSequence().toSet() == setOf("parcel", "chain", "signature"))
            fun bytes(name: String, max: Int) = StrangerRelayPermit.base64(
                json.get(name) as? String ?: error("Invalid sealed upload field"),
                max,
            )
            val parcel = SealedRelayParcel.decode(bytes("parcel", 26735))
            val chain = SealedCustodyChain.decode(bytes("chain", 4096))
            val signature = bytes("signature", 72)
            // The signature must decode to 8 to 72 bytes. It is re-encoded, so the stored form is
            // the standard Base64 of those bytes.
            require(signature.size in 8..72)
            return SealedInternetUpload(parcel, chain, signature.toBase64())
        }
    }
}
