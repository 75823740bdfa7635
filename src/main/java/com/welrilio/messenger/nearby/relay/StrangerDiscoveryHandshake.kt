/*
 * Adapts the generic sealed handshake to stranger relays. Frame format, seek test and hosting
 * choice are shared unchanged, while certificates are checked with StrangerRelayTrust and
 * signatures are made with the key held in StrangerRelayKeys. The authority followed by the issuer
 * key is again the deflate dictionary, so both relays must hold the same trust.
 */
package com.welrilio.messenger.nearby.relay

/**
 * The discovery exchange of two stranger relays: the steps of [SealedDiscoveryHandshake.Handshake]
 * with server-certified relay identities.
 */
object StrangerDiscoveryHandshake {
    /** This side's relay identity token and the key it certifies. */
    class Credential(val token: String, private val keys: StrangerRelayKeys) {
        /**
         * Signs with the key handed out by withKey; its first argument is ignored.
         */
        internal fun sign(body: ByteArray): String = keys.withKey { _, key -> StrangerRelayPermit.sign(key, body) }
    }

    typealias Connection = SealedDiscoveryHandshake.Handshake.Connection<StrangerRelayIdentity>
    typealias Agreement = SealedDiscoveryHandshake.Handshake.Agreement<StrangerRelayIdentity>

    fun isSeek(bytes: ByteArray): Boolean = SealedDiscoveryHandshake.isSeek(bytes)

    fun preferHosting(own: ByteArray, other: ByteArray): Boolean = SealedDiscoveryHandshake.preferHosting(own, other)

    private fun handshake(trust: StrangerRelayTrust, credential: Credential) = SealedDiscoveryHandshake.Handshake(
        trust.authority + trust.issuerPublicKey, trust::identity, StrangerRelayIdentity::publicKey, credential.token, credential::sign)

    fun Finder(trust: StrangerRelayTrust, credential: Credential, destination: String, checkSetup: () -> Unit,
        acceptPeer: (StrangerRelayIdentity) -> Boolean) = handshake(trust, credential).Finder(destination, checkSetup, acceptPeer)

    fun Host(trust: StrangerRelayTrust, credential: Credential, destination: String, learned: ByteArray, network: String,
        passphrase: String, checkSetup: () -> Unit, acceptPeer: (StrangerRelayIdentity) -> Boolean) =
        handshake(trust, credential).Host(destination, learned, network, passphrase, checkSetup, acceptPeer)
}
