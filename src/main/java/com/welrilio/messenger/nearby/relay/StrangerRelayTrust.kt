/*
 * Checks signed permit and identity tokens against a single authority and issuer key, and ties
 * relay envelopes to permits. permit and identity decode a token, check its authority and time
 * window, then verify the issuer signature over its body, throwing on any failure. verify checks a
 * parcel authorization in three steps: the permit, checkParcel, then a parcel-binding signature
 * under the permit's own public key. authorize signs such a binding and runs verify on the result
 * before returning it.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.security.PrivateKey
import java.security.PublicKey

class StrangerRelayTrust(
    val authority: String,
    val issuerPublicKey: String
) {
    /**
     * Parsed once at construction; permits and identity tokens are both checked against this one
     * issuer key.
     */
    private val issuer: PublicKey = StrangerRelayPermit.publicKey(issuerPublicKey)

    init {
        require(Regex("[a-f0-9]{64}").matches(authority))
    }

    fun permit(token: String, now: Long): StrangerRelayPermit {
        val signed = StrangerRelayPermit.decode(token)
        val value = signed.permit
        require(
            value.authority == authority &&
                now in 1L..<9007199254740992L &&
                value.issued <= now + 120_000L &&
                now < value.expires
        )
        // The signature is checked only after the field checks pass.
        StrangerRelayPermit.verify(issuer, value.body(), signed.signature)
        return value
    }

    fun identity(token: String, now: Long): StrangerRelayIdentity {
        val signed = StrangerRelayIdentity.decode(token)
        val value = signed.identity
        require(
            value.authority == authority &&
                now in 1L..<9007199254740992L &&
                value.issued <= now + 120_000L &&
                now < value.expires
        )
        StrangerRelayPermit.verify(issuer, value.body(), signed.signature)
        return value
    }

    fun verify(
        parcel: RelayEnvelope,
        authorization: StrangerRelayAuthorization,
        now: Long
    ): StrangerRelayPermit {
        val permit = permit(authorization.permit, now)
        permit.checkParcel(parcel, now)
        // This second signature comes from the permit holder's key over the parcel binding, which
        // ties this exact parcel to the permit.
        StrangerRelayPermit.verify(
            StrangerRelayPermit.publicKey(permit.publicKey),
            permit.parcelBinding(parcel),
            authorization.signature
        )
        return permit
    }

    fun authorize(
        parcel: RelayEnvelope,
        token: String,
        privateKey: PrivateKey,
        now: Long
    ): StrangerRelayAuthorization {
        val obtained = permit(token, now)
        obtained.checkParcel(parcel, now)
        val authorization =
            StrangerRelayAuthorization(
                permit = token,
                signature = StrangerRelayPermit.sign(
                    privateKey,
                    obtained.parcelBinding(parcel)
                )
            )
        // Checking the new authorization means a private key that does not match the permit's
        // public key fails here rather than at the receiver.
        verify(parcel, authorization, now)
        return authorization
    }
}
