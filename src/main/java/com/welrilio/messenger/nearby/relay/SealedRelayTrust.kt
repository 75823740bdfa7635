/*
 * Checks relay tokens against one authority id and one issuer public key. permit and identity each
 * decode a token, require a matching authority, check that it is current at now and verify the
 * issuer signature over its body. verify adds a check of the parcel signature with the permit's
 * sourceKey. sign produces that signature and immediately runs verify on the signed copy.
 */
package com.welrilio.messenger.nearby.relay

import java.security.PrivateKey

/** Trust root that checks relay permits and helper identities against an issuer key. */
class SealedRelayTrust(
    val authority: String,
    val issuerPublicKey: String,
) {
    /**
     * The issuer key is parsed once here and reused by every check.
     */
    private val issuer = StrangerRelayPermit.publicKey(issuerPublicKey)

    init { require(SealedRelayPermit.HEX.matches(authority)) }

    fun permit(token: String, now: Long): SealedRelayPermit {
        val decoded = SealedRelayPermit.decode(token)
        require(decoded.permit.authority == authority)
        decoded.permit.current(now)
        StrangerRelayPermit.verify(issuer, decoded.permit.body(), decoded.signature)
        return decoded.permit
    }

    fun identity(token: String, now: Long): SealedHelperIdentity {
        val decoded = SealedHelperIdentity.decode(token)
        require(decoded.identity.authority == authority)
        decoded.identity.current(now)
        StrangerRelayPermit.verify(issuer, decoded.identity.body(), decoded.signature)
        return decoded.identity
    }

    fun verify(parcel: SealedRelayParcel, now: Long): SealedRelayPermit {
        val permit = permit(parcel.permit, now)
        // Checking against sourceKey ties the parcel to the key that the issuer-signed permit
        // names.
        StrangerRelayPermit.verify(
            StrangerRelayPermit.publicKey(permit.sourceKey),
            parcel.binding(),
            parcel.signature,
        )
        return permit
    }

    /** Signs the parcel's binding and verifies the signed copy against this trust root. */
    internal fun sign(
        parcel: SealedRelayParcel,
        key: PrivateKey,
        now: Long,
    ): SealedRelayParcel = parcel.copy(signature = StrangerRelayPermit.sign(key, parcel.binding()))
        .also { verify(it, now) }
}
