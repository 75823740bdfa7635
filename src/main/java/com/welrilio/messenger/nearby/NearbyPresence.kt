/*
 * Runs the encrypted discovery handshake. A searcher sends a SEEK carrying an expiry, and the
 * other side validates it with accept. An INVITE must belong to that SEEK's session, and
 * acknowledge answers it with a JOIN holding the invite's digest. acceptAcknowledgement then
 * checks that the JOIN matches the INVITE.
 */
package com.welrilio.messenger.nearby

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/** Encrypted discovery and acknowledgement handshake. */
object NearbyPresence {
    const val SEARCH_MILLIS = 60_000L
    const val AGREEMENT_MILLIS = 30_000L

    /**
     * Example: 0 ms elapsed gives 90000, capped to 60000; 45000 elapsed gives 45000; 100000
     * elapsed gives 0.
     */
    fun hostAgreementMillis(elapsedSinceSearch: Long): Long {
        require(elapsedSinceSearch >= 0)
        return ((SEARCH_MILLIS + AGREEMENT_MILLIS) - elapsedSinceSearch)
            .coerceAtMost(SEARCH_MILLIS)
            .coerceAtLeast(0)
    }

    fun seek(
        crypto: NearbySession.Crypto,
        wall: Long = System.currentTimeMillis(),
    ): NearbyControl {
        crypto.checkCurrent()
        // Each SEEK uses a fresh random UUID as its session. Math.addExact throws
        // ArithmeticException rather than wrapping an overflowing expiry.
        return crypto.seal(
            NearbyControl.Kind.SEEK,
            UUID.randomUUID().toString(),
            JSONObject().put("expires", Math.addExact(wall, SEARCH_MILLIS)).toString().toByteArray(),
        )
    }

    fun accept(crypto: NearbySession.Crypto, frame: NearbyControl, wall: Long = System.currentTimeMillis()): String {
        require(frame.kind == NearbyControl.Kind.SEEK)
        crypto.checkCurrent()
        val payload = crypto.open(frame)
        require(payload.size in 1..128)
        val secret = JSONObject(String(payload))
        // The payload must contain exactly the key "expires", so extra or missing fields are
        // rejected.
        require(secret.keys().asSequence().toSet() == setOf("expires"))
        val expires = secret.getLong("expires")
        // The expiry may lie at most 90000 ms ahead, so a sender clock up to 30000 ms ahead is
        // tolerated. Example: with wall 1000, an expiry of 61000 passes, while 91001 fails.
        require(wall >= 0 && expires > wall && expires - wall <= SEARCH_MILLIS + AGREEMENT_MILLIS)
        return frame.session
    }

    /** Accepts an INVITE only for the session of the given SEEK. */
    fun invitation(
        crypto: NearbySession.Crypto,
        seek: NearbyControl,
        invite: NearbyControl,
        wall: Long = System.currentTimeMillis(),
    ): NearbySession.Invitation {
        require(seek.kind == NearbyControl.Kind.SEEK && invite.session == seek.session)
        return NearbySession.invitation(crypto, invite, wall)
    }

    /** Creates the encrypted JOIN that acknowledges the invite. */
    fun acknowledge(
        crypto: NearbySession.Crypto,
        seek: NearbyControl,
        invite: NearbyControl,
        wall: Long = System.currentTimeMillis(),
    ): NearbyControl {
        // The result is discarded; the call runs only so that a mismatched or invalid invite
        // throws before any JOIN is sealed.
        invitation(crypto, seek, invite, wall)
        return crypto.seal(
            NearbyControl.Kind.JOIN,
            invite.session,
            JSONObject().put("invite", invite.digest()).toString().toByteArray(),
        )
    }

    /** Verifies that a JOIN acknowledges the given invite. */
    @Throws(JSONException::class)
    fun acceptAcknowledgement(
        crypto: NearbySession.Crypto,
        invite: NearbyControl,
        frame: NearbyControl,
    ) {
        require(
            invite.kind == NearbyControl.Kind.INVITE &&
                frame.kind == NearbyControl.Kind.JOIN && frame.session == invite.session
        )
        crypto.checkCurrent()
        val payload = crypto.open(frame)
        require(payload.size in 1..128)
        val acknowledgement = JSONObject(String(payload))
        // The JOIN is accepted only if its single "invite" value equals this INVITE's digest.
        require(
            acknowledgement.keys().asSequence().toSet() == setOf("invite") &&
                acknowledgement.getString("invite") == invite.digest()
        )
    }
}
