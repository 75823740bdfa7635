/*
 * Models a chain of custody for a relay deposit. A root signature, checked against the sender
 * certificate that trust returns, covers the deposit digest and the helper limit. Each later hop
 * is signed by the current custodian and names the next device. authorize creates the root and
 * delegate appends a hop; both re-run verify. verify rebuilds the custody path starting from
 * sender and courier. encode and decode convert the chain to and from a bounded binary form.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import com.welrilio.messenger.nearby.relay.StrangerRelayWire.Deposit
import java.security.PrivateKey

/** The deposit custody authorized by the recipient and optionally narrowed by signed helpers. */
data class StrangerRelayChain(
    val maxHelpers: Int,
    val signature: String,
    val hops: List<Hop> = emptyList()
) {
    init {
        // The hop count must stay strictly below maxHelpers, so maxHelpers 4 allows at most three
        // hops.
        require(maxHelpers in 1..MAX_HELPERS && hops.size < maxHelpers)
        ChainCodec.sig(signature)
    }

    /** The device that currently holds custody. */
    fun holder(original: RelayEnvelope): String = hops.lastOrNull()?.next ?: original.courier

    /** The device that signed the current custody edge. */
    fun previous(original: RelayEnvelope): String =
        hops.lastOrNull()?.let { StrangerRelayIdentity.decode(it.identity).identity.owner }
            ?: original.packet.sender

    /** Verifies the root authorization and every delegation, returning the custody path. */
    fun verify(deposit: Deposit, trust: StrangerRelayTrust, now: Long): List<String> {
        // The root signature is checked with the public key of the certificate returned for the
        // envelope's authorization, so it cannot be moved to another deposit or helper limit.
        val senderCertificate = trust.verify(deposit.envelope, deposit.authorization, now)
        StrangerRelayPermit.verify(
            StrangerRelayPermit.publicKey(senderCertificate.publicKey),
            rootBinding(deposit, maxHelpers),
            signature
        )
        // With no hops the path is just [sender, courier]. The courier is the first custodian and
        // is the holder that holder reports.
        val custody = mutableListOf(deposit.envelope.packet.sender, deposit.envelope.courier)
        hops.forEachIndexed { index, hop ->
            val identity = trust.identity(hop.identity, now)
            val from = custody.last()
            // Each hop's signer must own the last custody entry. Its next device must be new to
            // the path and not the recipient, so the path never revisits a device.
            require(identity.owner == from && hop.next !in custody && hop.next != deposit.envelope.packet.recipient)
            // This copy holds only the earlier hops, so each signature is checked against the
            // chain encoding as it stood when that hop was added. This matches delegate, which
            // signs before appending.
            val prefix = copy(hops = hops.take(index))
            StrangerRelayPermit.verify(
                StrangerRelayPermit.publicKey(identity.publicKey),
                prefix.hopBinding(deposit, identity, hop.next),
                hop.signature
            )
            custody += hop.next
        }
        require(encode().size <= MAX_BYTES)
        return custody.toList()
    }

    /**
     * Adds a signed helper hop after the current custodian.
     */
    fun delegate(
        deposit: Deposit,
        trust: StrangerRelayTrust,
        identity: String,
        key: PrivateKey,
        next: String,
        now: Long
    ): StrangerRelayChain {
        val custody = verify(deposit, trust, now)
        val helper = trust.identity(identity, now)
        // This keeps the init rule after appending. With maxHelpers 2 and no hops, 1 < 2 passes; a
        // second delegation gives 2 < 2 and fails.
        require(helper.owner == custody.last() && hops.size + 1 < maxHelpers)
        require(next !in custody && next != deposit.envelope.packet.recipient)
        val child = copy(hops = hops + Hop(identity, next, StrangerRelayPermit.sign(key, hopBinding(deposit, helper, next))))
        // The finished child is verified again, so a hop that fails any check, or pushes the
        // encoding past MAX_BYTES, is never returned.
        child.verify(deposit, trust, now)
        return child
    }

    /**
     * Binds the deposit, the digest of the current chain encoding, the helper certificate body and
     * the next device.
     */
    private fun hopBinding(deposit: Deposit, cert: StrangerRelayIdentity, next: String): ByteArray =
        ChainCodec.binding(
            "delegate",
            deposit.digest(),
            RelayEnvelope.digest(encode()),
            RelayEnvelope.digest(cert.body()),
            next
        )

    /**
     * Layout: magic, maxHelpers, root signature, hop count, then identity, next and signature for
     * each hop.
     */
    fun encode(): ByteArray = ChainCodec.output {
        writeInt(MAGIC)
        writeByte(maxHelpers)
        ChainCodec.signature(this, signature)
        writeByte(hops.size)
        hops.forEach {
            ChainCodec.token(this, it.identity)
            ChainCodec.uuid(this, it.next)
            ChainCodec.signature(this, it.signature)
        }
    }.also { require(it.size <= MAX_BYTES) }

    data class Hop(val identity: String, val next: String, val signature: String) {
        init {
            StrangerRelayIdentity.decode(identity)
            require(StrangerRelayIdentity.UUID_PATTERN.matches(next))
            ChainCodec.sig(signature)
        }
    }

    companion object {
        private const val MAGIC = 0x53435031
        const val MAX_BYTES = 4096
        const val MAX_HELPERS = 4

        /** Signs the root authorization that hands the deposit to its first custodian. */
        fun authorize(
            deposit: Deposit,
            trust: StrangerRelayTrust,
            key: PrivateKey,
            now: Long,
            maxHelpers: Int = MAX_HELPERS
        ): StrangerRelayChain {
            trust.verify(deposit.envelope, deposit.authorization, now)
            val created = StrangerRelayChain(maxHelpers, StrangerRelayPermit.sign(key, rootBinding(deposit, maxHelpers)))
            created.verify(deposit, trust, now)
            return created
        }

        private fun rootBinding(deposit: Deposit, helpers: Int): ByteArray =
            ChainCodec.binding("authorize", deposit.digest(), helpers.toString())

        fun decode(bytes: ByteArray): StrangerRelayChain {
            require(bytes.size in 15..MAX_BYTES)
            return ChainCodec.input(bytes) {
                require(readInt() == MAGIC)
                val maximum = readUnsignedByte()
                val authorization = ChainCodec.signature(this)
                val count = readUnsignedByte()
                // Applies the same limits as init before any hop is read.
                require(maximum in 1..MAX_HELPERS && count < maximum)
                val decodedHops =
                    List(count) { Hop(ChainCodec.token(this), ChainCodec.uuid(this), ChainCodec.signature(this)) }
                // Trailing bytes are rejected, so each accepted chain has only one encoding.
                require(available() == 0)
                StrangerRelayChain(
                    maximum,
                    authorization,
                    decodedHops
                )
            }
        }
    }
}
