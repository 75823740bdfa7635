/*
 * Turns a list of EC key pairs, each with a proof string, into a bounded binary record and back,
 * wiping temporary private-key bytes along the way. encode writes a magic int and a count byte,
 * then for each pair a Base64 public key, a length-prefixed PKCS#8 private key and the proof;
 * decode reads the fields back in that same order. Any bound that doesn't hold, or any bytes left
 * over, makes decode fail, and the keys it has already built are then destroyed.
 */
package com.welrilio.messenger.nearby.relay

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Serialized bundle of EC key pairs with their proofs. All private material clears on failure and
 * is destroyed on close.
 */
internal class SealedKeyBundle(
    val keys: List<KeyPair>,
    val proofs: List<String>,
) : AutoCloseable {
    override fun close() {
        // runCatching is needed because Destroyable.destroy may throw, for example
        // DestroyFailedException by default, and one failure must not stop the rest of the keys
        // from being destroyed.
        keys.forEach { runCatching { it.private.destroy() } }
    }

    fun encode(): ByteArray {
        require(keys.size in 1..16 && keys.size == proofs.size)
        val raw = object : ByteArrayOutputStream() {
            // erase zeroes the stream's internal buffer. toByteArray returns a copy, so the array
            // handed back is not affected when this buffer is wiped.
            fun erase() { buf.fill(0) }
        }
        try {
            DataOutputStream(raw).use { out ->
                out.writeInt(MAGIC)
                // A count of 1 to 16 fits in one byte, which decode reads back with
                // readUnsignedByte.
                out.writeByte(keys.size)
                keys.forEachIndexed { index, pair ->
                    out.writeUTF(public(pair))
                    val pkcs8 = requireNotNull(pair.getPrivate().encoded)
                    try {
                        require(pkcs8.size in 67..160)
                        out.writeShort(pkcs8.size)
                        out.write(pkcs8)
                    } finally {
                        pkcs8.fill(0)
                    }
                    require(proofs[index].length in 12..96)
                    out.writeUTF(proofs[index])
                }
            }
            return raw.toByteArray()
        } finally {
            raw.erase()
        }
    }

    companion object {
        private const val MAGIC = 0x534B4232

        fun fresh(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()

        fun public(pair: KeyPair): String = Base64.getEncoder().encodeToString(pair.public.encoded)

        fun decode(raw: ByteArray): SealedKeyBundle {
            require(raw.size in 1..32768)
            val keys = ArrayList<KeyPair>()
            val proofs = ArrayList<String>()
            try {
                DataInputStream(ByteArrayInputStream(raw)).use { input ->
                    require(input.readInt() == MAGIC)
                    val count = input.readUnsignedByte()
                    require(count in 1..16)
                    repeat(count) {
                        val public = StrangerRelayPermit.publicKey(input.readUTF())
                        val length = input.readUnsignedShort()
                        // The declared length is checked against the bytes still unread before the
                        // array is allocated, so a false length is rejected early.
                        require(length in 67..160 && length <= input.available())
                        val pkcs8 = ByteArray(length)
                        input.readFully(pkcs8)
                        val privateKey = try {
                            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
                        } finally { pkcs8.fill(0) }
                        keys += KeyPair(public, privateKey)
                        val proof = input.readUTF()
                        require(proof.length in 12..96)
                        proofs += proof
                        // Check that the stored private key matches its public key
                        val challenge = "shumim-sealed-stored-key-v2".toByteArray()
                        StrangerRelayPermit.verify(public, challenge, StrangerRelayPermit.sign(privateKey, challenge))
                    }
                    // Trailing bytes after the last entry make the whole bundle invalid.
                    require(input.available() == 0)
                }
                return SealedKeyBundle(keys, proofs)
            } catch (failure: Throwable) {
                // A pair is added only once both of its keys are parsed. Any failure, including a
                // proof that is out of range, destroys those private keys before the error is
                // rethrown.
                keys.forEach { runCatching { it.private.destroy() } }
                throw failure
            }
        }
    }
}
