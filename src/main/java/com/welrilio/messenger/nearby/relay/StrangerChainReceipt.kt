/*
 * Pairs a route with a Delivered proof and encodes them as magic, route, then length-prefixed
 * Delivered bytes, capped at 4096 bytes. decode reverses that layout, and verify checks the proof
 * against a Forward request rebuilt from the given deposit and the stored route.
 */
package com.welrilio.messenger.nearby.relay

/** Proof that a relayed deposit was delivered over a route. */
data class StrangerChainReceipt(
    val route: StrangerEndpointWire.Route,
    val delivered: StrangerEndpointWire.Delivered,
) {
    fun verify(deposit: StrangerRelayWire.Deposit, trust: StrangerRelayTrust, now: Long) {
        require(encode().size <= MAX_BYTES)
        // The proof is verified against a request rebuilt from this route and the supplied
        // deposit, so it must match both.
        delivered.verify(
            StrangerEndpointWire.Request(route, StrangerEndpointWire.Forward(deposit)), trust, now
        )
    }

    fun encode(): ByteArray = ChainCodec.output {
        writeInt(MAGIC)
        ChainCodec.route(this, route)
        delivered.encode().let { encoded -> writeInt(encoded.size); write(encoded) }
    }.also { require(it.size <= MAX_BYTES) }

    companion object {
        const val MAX_BYTES = 4096
        private const val MAGIC = 0x53434531
        fun decode(bytes: ByteArray): StrangerChainReceipt {
            // Input must be 217 to 4096 bytes before any field is read.
            require(bytes.size in 217..MAX_BYTES)
            return ChainCodec.input(bytes) {
                require(readInt() == MAGIC)
                val route = ChainCodec.route(this)
                val size = readInt()
                // The declared length must equal the remaining bytes exactly, so trailing data or
                // a short buffer is rejected.
                require(size == available())
                val delivered = StrangerEndpointWire.delivered(ChainCodec.raw(this, size))
                StrangerChainReceipt(route, delivered)
            }
        }
    }
}
