/*
 * Chooses the local identity ticket and the peer constraints for a relay helper. `resolve` uses
 * the vault's ticket for the target's local certificate, or the supplied fresh ticket when there
 * is none, and returns null if no ticket is found. It also decodes the pinned peer and the
 * excluded certificates. `accepts` admits a candidate only if it equals the pinned peer, when one
 * is set, and shares neither id nor public key with any excluded identity.
 */
package com.welrilio.messenger.nearby.relay

class SealedPeerRoute private constructor(
    val identity: SealedCredentialVault.Ticket,
    val credential: SealedDiscoveryHandshake.Credential,
    val peer: SealedHelperIdentity?,
    private val excluded: List<SealedHelperIdentity>,
) {
    fun accepts(candidate: SealedHelperIdentity): Boolean =
        (peer == null || peer == candidate) &&
            excluded.none { it.id == candidate.id || it.publicKey == candidate.publicKey }

    companion object {
        internal fun resolve(
            vault: SealedCredentialVault,
            target: SealedRelaySpool.PeerTarget,
            fresh: SealedCredentialVault.Ticket? = null,
        ): SealedPeerRoute? {
            val localCertificate = target.localCertificate
            val identity = if (localCertificate == null) {
                // `fresh` is used only when the target has no local certificate; otherwise it is
                // ignored.
                fresh ?: return null
            } else {
                vault.identityTicket(localCertificate) ?: return null
            }
            val credential = SealedDiscoveryHandshake.credential(vault, identity)
            return SealedPeerRoute(
                identity,
                credential,
                target.peerCertificate?.let { SealedHelperIdentity.decode(it).identity },
                target.excluded.map { SealedHelperIdentity.decode(it).identity },
            )
        }
    }
}
