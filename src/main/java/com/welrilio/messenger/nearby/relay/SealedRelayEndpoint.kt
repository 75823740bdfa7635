/*
 * Seals a message packet for relay together with a PKCS#8 receipt private key, and opens such
 * parcels. seal writes the tag, the length-prefixed packet and the length-prefixed key, then pads
 * them, encrypts them under a binding from the permit digest and has trust sign the parcel. probe
 * and receive verify the permit, then decrypt and parse through withOpened. receive persists the
 * packet and returns a receipt encrypted under a binding from the parcel id and signed with the
 * carried key, and acknowledge later decrypts that receipt and matches it against the original.
 * Plaintext buffers are zeroed in finally blocks.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.NearbyParcelCrypto
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec

internal object SealedRelayEndpoint {
    data class Address(
        val chat: String,
        val context: String,
        val sender: String,
        val recipient: String,
    )

    fun seal(
        packet: NearbyPacket,
        token: String,
        sourceKey: PrivateKey,
        receiptKey: KeyPair,
        crypto: NearbyParcelCrypto,
        trust: SealedRelayTrust,
        now: Long,
    ): SealedRelayParcel {
        require(packet.kind == NearbyPacket.Kind.MESSAGE)
        crypto.checkCurrent()
        val grant = trust.permit(token, now)
        /**
         * The receipt key pair must be the one the permit names, compared as base64 of the encoded
         * public key.
         */
        require(SealedCodec.b64(receiptKey.public.encoded) == grant.receiptKey)
        val pkcs8 = requireNotNull(receiptKey.private.encoded).copyOf()
        try {
            // withOpened enforces the same 67..160 byte bound again when it parses the key.
            require(pkcs8.size in 67..160)
            val opened = SealedCodec.output {
                // payload format tag
                writeInt(1397573938)
                // After the tag the layout is a 4-byte packet length, the packet bytes, a 2-byte
                // key length and the key bytes, and withOpened reads them in this order.
                val encoded = packet.encode()
                writeInt(encoded.size)
                write(encoded)
                writeShort(pkcs8.size)
                write(pkcs8)
            }
            val bounded = SealedCodec.pad(opened)
            // Both plaintext buffers are zeroed even if encryption throws.
            val ciphertext = try {
                crypto.seal(messageBinding(grant), bounded)
            } finally {
                bounded.fill(0)
                opened.fill(0)
            }
            // The parcel is built unsigned with EMPTY_SIGNATURE, and trust.sign returns the signed
            // parcel.
            val parcel = SealedRelayParcel(
                token,
                SealedCodec.b64(ciphertext),
                SealedCodec.EMPTY_SIGNATURE,
            )
            return trust.sign(parcel, sourceKey, now).also { crypto.checkCurrent() }
        } finally {
            pkcs8.fill(0)
        }
    }

    fun probe(
        parcel: SealedRelayParcel,
        crypto: NearbyParcelCrypto,
        trust: SealedRelayTrust,
        now: Long,
    ): Address? {
        crypto.checkCurrent()
        val grant = trust.verify(parcel, now)
        // Unlike receive, a ciphertext that does not open for this crypto yields null instead of
        // failing.
        val opened = crypto.openIfMatches(messageBinding(grant), SealedCodec.cipher(parcel.ciphertext))
        if (opened == null) {
            crypto.checkCurrent()
            return null
        }
        // Only the routing fields leave this call; nothing is persisted, and withOpened destroys
        // the receipt key.
        return withOpened(opened, grant) { packet, _ ->
            crypto.checkCurrent()
            Address(
                packet.conversationId,
                packet.contextId,
                packet.sender,
                packet.recipient,
            )
        }
    }

    fun receive(
        parcel: SealedRelayParcel,
        crypto: NearbyParcelCrypto,
        trust: SealedRelayTrust,
        now: Long,
        persist: (NearbyPacket) -> NearbyPacket,
    ): SealedRelayReceipt {
        crypto.checkCurrent()
        val grant = trust.verify(parcel, now)
        val opened = crypto.open(messageBinding(grant), SealedCodec.cipher(parcel.ciphertext))
        return withOpened(opened, grant) { packet, key ->
            crypto.checkCurrent()
            val persisted = persist(packet)
            // The persisted packet must be the receipt for this message, as matches defines it.
            require(matches(packet, persisted))
            crypto.checkCurrent()
            val bounded = SealedCodec.pad(persisted.encode())
            val ciphertext = try {
                crypto.seal(receiptBinding(parcel), bounded)
            } finally {
                bounded.fill(0)
            }
            val receipt = SealedRelayReceipt(
                parcel.id(),
                SealedCodec.b64(ciphertext),
                SealedCodec.EMPTY_SIGNATURE,
            )
            // The receipt is signed with the carried receipt key and then verified against the
            // parcel and trust before it is returned.
            val signed = receipt.copy(
                signature = StrangerRelayPermit.sign(key, receipt.binding()),
            )
            signed.verify(parcel, trust, now)
            signed.also { crypto.checkCurrent() }
        }
    }

    private fun <T> withOpened(
        opened: ByteArray,
        grant: SealedRelayPermit,
        action: (NearbyPacket, PrivateKey) -> T,
    ): T {
        return try {
            val inner = SealedCodec.unpad(opened)
            try {
                SealedCodec.input(inner) {
                    require(readInt() == 1397573938)
                    val packetLength = readInt()
                    // The packet length must be at least 217 bytes and below 24,766 bytes.
                    require(packetLength in 217..<24_766)
                    val packet = NearbyPacket.decode(SealedCodec.read(this, packetLength))
                    require(packet.kind == NearbyPacket.Kind.MESSAGE)
                    val keyLength = readUnsignedShort()
                    require(keyLength in 67..160)
                    // The key must use every remaining byte, so trailing data is rejected.
                    require(keyLength == available())
                    val pkcs8 = SealedCodec.read(this, keyLength)
                    val receiptKey = try {
                        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
                    } finally {
                        pkcs8.fill(0)
                    }
                    try {
                        val binding = SealedCodec.ascii(
                            "shumim-sealed-receipt-key-v2\n${grant.digest()}",
                        )
                        // Signs a grant-specific string with the carried key and verifies the
                        // signature with the grant's receiptKey, which ties the key to the permit
                        // before action runs.
                        val publicKey = StrangerRelayPermit.publicKey(grant.receiptKey)
                        StrangerRelayPermit.verify(
                            publicKey,
                            binding,
                            StrangerRelayPermit.sign(receiptKey, binding),
                        )
                        action(packet, receiptKey)
                    } finally {
                        // PrivateKey.destroy can throw, by default DestroyFailedException, so a
                        // failure there is ignored.
                        runCatching { receiptKey.destroy() }
                    }
                }
            } finally {
                inner.fill(0)
            }
        } finally {
            opened.fill(0)
        }
    }

    fun acknowledge(
        original: NearbyPacket,
        parcel: SealedRelayParcel,
        receipt: SealedRelayReceipt,
        crypto: NearbyParcelCrypto,
        trust: SealedRelayTrust,
        now: Long,
        acceptNative: (NearbyPacket, NearbyPacket) -> Unit,
    ) {
        require(original.kind == NearbyPacket.Kind.MESSAGE)
        crypto.checkCurrent()
        receipt.verify(parcel, trust, now)
        // The receipt binding comes from this parcel's id, the same binding receive used to seal
        // the receipt.
        val opened = crypto.open(receiptBinding(parcel), SealedCodec.cipher(receipt.ciphertext))
        try {
            val nativeEncoding = SealedCodec.unpad(opened)
            val native = try {
                NearbyPacket.decode(nativeEncoding)
            } finally {
                nativeEncoding.fill(0)
            }
            // The decoded receipt must mirror original before acceptNative sees either packet.
            require(matches(original, native))
            crypto.checkCurrent()
            acceptNative(original, native)
            crypto.checkCurrent()
        } finally {
            opened.fill(0)
        }
    }

    /**
     * For example, an original from A to B in conversation c, context x and message m needs a
     * RECEIPT from B to A with the same c, x and m.
     */
    private fun matches(original: NearbyPacket, receipt: NearbyPacket): Boolean =
        receipt.kind == NearbyPacket.Kind.RECEIPT &&
            receipt.sender == original.recipient &&
            receipt.recipient == original.sender &&
            receipt.conversationId == original.conversationId &&
            receipt.contextId == original.contextId &&
            receipt.messageId == original.messageId

    /**
     * Message and receipt bindings use different prefixes, and this one includes the permit
     * digest, so a message ciphertext is bound to its grant.
     */
    private fun messageBinding(grant: SealedRelayPermit): ByteArray =
        SealedCodec.ascii("shumim-sealed-message-encryption-v2\n${grant.digest()}")

    private fun receiptBinding(parcel: SealedRelayParcel): ByteArray =
        SealedCodec.ascii("shumim-sealed-receipt-encryption-v2\n${parcel.id()}")
}
