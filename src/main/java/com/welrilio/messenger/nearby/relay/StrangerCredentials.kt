/*
 * Manages the credentials this device uses as a relay helper for strangers. It reports readiness,
 * builds a pinned trust from the stored authority and public key, and accepts a cached identity
 * only if it verifies and certifies the locally derived key. refresh claims the spool's current
 * generation, fetches and pins the authority, enrolls for an identity when none is cached, and
 * saves the verified identity. Generation and enablement are rechecked around every request, so a
 * concurrent change aborts the work. check and permit re-validate a Ready snapshot against the
 * spool before and after obtaining a signed permit.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyHelperReadiness
import org.json.JSONObject

class StrangerCredentials(
    private val context: Context,
    private val spool: RelaySpool,
    private val owner: String,
    private val server: String,
    private val account: NearbyAccountGuard,
    private val request: (String, String, String?) -> String,
) {
    fun readiness(): NearbyHelperReadiness = account.current {
        if (!spool.strangersEnabled()) NearbyHelperReadiness(NearbyHelperReadiness.State.DISABLED)
        else if (spool.credentials().blocked) NearbyHelperReadiness(NearbyHelperReadiness.State.BLOCKED)
        else cached()?.let {
            // Remaining lifetime, kept only if positive: with expires 100 and wall 100 the result
            // is 0, which becomes null and reports NEEDS_INTERNET rather than READY with zero
            // seconds.
            val seconds = (it.expires - spool.time().wall).takeIf { value -> value > 0 }
            if (seconds == null) NearbyHelperReadiness(NearbyHelperReadiness.State.NEEDS_INTERNET)
            else NearbyHelperReadiness(NearbyHelperReadiness.State.READY, seconds)
        } ?: NearbyHelperReadiness(NearbyHelperReadiness.State.NEEDS_INTERNET)
    }

    fun trust(): StrangerRelayTrust? = account.current {
        val credentials = spool.credentials()
        val authority = credentials.authority
        val key = credentials.publicKey
        if (credentials.blocked || authority == null || key == null) null else StrangerRelayTrust(authority, key)
    }

    fun cached(helping: Boolean = true): Ready? = account.current {
        // Passing helping=false lets callers use credentials even while stranger helping is
        // disabled.
        if (helping && !spool.strangersEnabled()) return@current null
        val credentials = spool.credentials()
        val value = trust() ?: return@current null
        val identity = credentials.identity ?: return@current null
        // Any exception while verifying the stored identity is treated as having no usable
        // identity.
        val verified = runCatching { value.identity(identity, spool.time().wall) }.getOrNull() ?: return@current null
        if (verified.owner != owner) return@current null
        val keys = StrangerRelayKeys(owner, server, value.authority, account)
        // If the certified key differs from the locally derived one, the stored identity for this
        // generation is forgotten, so the next refresh enrolls again.
        if (keys.publicKey() != verified.publicKey) {
            spool.forgetIdentity(credentials.generation)
            return@current null
        }
        Ready(value, keys, identity, verified.expires, credentials.generation)
    }

    fun refresh(helping: Boolean = true): Ready? {
        val previous = cached(helping)
        val current = account.current {
            val credentials = spool.credentials()
            // Work continues only if the spool grants the claim; otherwise the earlier cached
            // result is returned unchanged.
            if (spool.claimCredentials(credentials.generation, helping)) credentials else null
        } ?: return previous
        fun currentInput() {
            account.current {
                // Throws if another refresh or reset moved the generation on, abandoning this one.
                check(spool.credentials().generation == current.generation)
                check(!helping || spool.strangersEnabled())
            }
        }
        fun server(method: String, path: String, body: JSONObject? = null): JSONObject {
            // Checked both before and after the network call because the spool can change while
            // the request is in flight.
            currentInput()
            val value = request(method, "/v2/nearby-relay/$path", body?.toString())
            currentInput()
            // Responses longer than 2048 characters are rejected before parsing.
            require(value.length <= 2048)
            return JSONObject(value)
        }
        val key = server("GET", "authority")
        // The reply must carry exactly these three keys, with version 1.
        require(key.keys().asSequence().toSet() == setOf("version", "authority", "publicKey") && key.get("version") == 1)
        val authority = key.getString("authority")
        val publicKey = key.getString("publicKey")
        val value = StrangerRelayTrust(authority, publicKey)
        account.current {
            currentInput()
            check(spool.pinAuthority(current.generation, authority, publicKey))
        }
        val keys = StrangerRelayKeys(owner, server, authority, account)
        // A previously cached identity is re-verified under the new authority; enrollment happens
        // only when there is none.
        val envelope = previous?.identity ?: run {
            val enrolled = server("POST", "identity", keys.identityEnrollment())
            require(enrolled.keys().asSequence().toSet() == setOf("identity"))
            enrolled.getString("identity")
        }
        val verified = value.identity(envelope, spool.time().wall)
        require(verified.owner == owner && verified.publicKey == keys.publicKey())
        account.current {
            currentInput()
            check(spool.saveIdentity(current.generation, envelope, verified.expires, helping))
        }
        // Re-read through cached so the caller gets exactly what the spool now holds.
        return cached(helping)
    }

    fun check(ready: Ready, helping: Boolean = true): StrangerRelayIdentity = account.current {
        val current = spool.credentials()
        // The snapshot is stale if the account is blocked, the generation changed or the stored
        // identity was replaced.
        check(!current.blocked && current.generation == ready.generation && current.identity == ready.identity)
        check(!helping || spool.strangersEnabled())
        ready.trust.identity(ready.identity, spool.time().wall)
    }

    fun permit(ready: Ready, chat: String, context: String, recipient: String): String {
        // Checked before sending and again after the reply, since state can change during the
        // request.
        check(ready)
        val response = request("POST", "/v2/nearby-relay/permit", ready.keys.enrollment(chat, context).toString())
        require(response.length <= 2048)
        return account.current {
            check(ready)
            val body = JSONObject(response)
            require(body.keys().asSequence().toSet() == setOf("permit"))
            val envelope = body.getString("permit")
            val verified = ready.trust.permit(envelope, spool.time().wall)
            // Every field of the permit must match this request and our own key.
            require(verified.sender == owner && verified.recipient == recipient && verified.chat == chat &&
                verified.context == context && verified.publicKey == ready.keys.publicKey())
            envelope
        }
    }

    data class Ready(
        val trust: StrangerRelayTrust,
        val keys: StrangerRelayKeys,
        val identity: String,
        val expires: Long,
        val generation: Long,
    )
}
