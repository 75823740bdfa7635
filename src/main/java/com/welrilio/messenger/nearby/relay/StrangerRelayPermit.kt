package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * A relay permit the server issued for one sender, recipient, chat and context: a stranger may
 * carry parcels signed with [publicKey] until [expires]. Tokens are the base64 body and the base64
 * issuer signature joined by a dot; every key is an EC P-256 key.
 */
data class StrangerRelayPermit(
    val authority: String,
    val id: String,
    val issued: Long,
    val expires: Long,
    val publicKey: String,
    val sender: String,
    val recipient: String,
    val chat: String,
    val context: String,
) {
    init {
        require(issued in 1..<MAX_SAFE && expires in issued + 1..MAX_SAFE && expires - issued <= RelayEnvelope.MAX_LIFETIME)
        require(listOf(sender, recipient, chat, context).all { StrangerRelayIdentity.UUID_PATTERN.matches(it) } && sender != recipient)
        publicKey(publicKey)
    }

    fun body(): ByteArray = listOf(authority, id, issued, expires, publicKey, sender, recipient, chat, context)
        .joinToString("\n").toByteArray(Charsets.US_ASCII)

    /** The parcel must travel within this permit: same parties, chat and context, not outliving it. */
    fun checkParcel(parcel: RelayEnvelope, now: Long) {
        parcel.current(now)
        val packet = parcel.packet
        require(
            packet.sender == sender && packet.recipient == recipient && packet.conversationId == chat &&
                packet.contextId == context && parcel.expiresAt <= expires
        ) { "Parcel outside relay permit" }
    }

    /** What the holder of the permit key signs to authorize one parcel. */
    fun parcelBinding(parcel: RelayEnvelope): ByteArray =
        listOf(RelayEnvelope.digest(body()), parcel.digest()).joinToString("\n").toByteArray(Charsets.US_ASCII)

    data class Decoded(val permit: StrangerRelayPermit, val signature: String)

    companion object {
        private const val MAX_SAFE = 9_007_199_254_740_991L

        fun decode(token: String): Decoded {
            val (body, signature) = signedToken(token, 1_100)
            val fields = String(body, Charsets.US_ASCII).split('\n')
            require(fields.size == 9)
            val permit = StrangerRelayPermit(fields[0], fields[1], fields[2].toLong(), fields[3].toLong(), fields[4],
                fields[5], fields[6], fields[7], fields[8])
            require(permit.body().contentEquals(body))
            return Decoded(permit, signature)
        }

        /** Splits body.signature, both standard base64; the body must be plain ASCII. */
        internal fun signedToken(token: String, max: Int): Pair<ByteArray, String> {
            require(token.length <= max)
            val parts = token.split('.')
            require(parts.size == 2)
            val body = base64(parts[0], max).also { value -> require(value.all { it in 0..<0x80 }) }
            require(base64(parts[1], 72).size in 8..72)
            return body to parts[1]
        }

        /** Strict standard base64 of at most [max] bytes. */
        fun base64(value: String, max: Int): ByteArray {
            require(value.length <= (max + 2) / 3 * 4)
            val bytes = Base64.getDecoder().decode(value)
            require(bytes.size <= max && Base64.getEncoder().encodeToString(bytes) == value)
            return bytes
        }

        /** An X.509 EC public key on the P-256 curve, as standard base64. */
        fun publicKey(value: String): PublicKey {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(base64(value, 128)))
            require(key is ECPublicKey && key.params.order == P256.order && key.params.generator == P256.generator)
            return key
        }

        fun sign(key: PrivateKey, data: ByteArray): String =
            Base64.getEncoder().encodeToString(Signature.getInstance(ALGORITHM).run {
                initSign(key)
                update(data)
                sign()
            })

        /** Throws unless [signature] is the key's signature of [data]. */
        fun verify(key: PublicKey, data: ByteArray, signature: String) {
            val raw = base64(signature, 72)
            require(Signature.getInstance(ALGORITHM).run {
                initVerify(key)
                update(data)
                verify(raw)
            }) { "Invalid relay signature" }
        }

        private const val ALGORITHM = "SHA256withECDSA"
        private val P256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }
}
