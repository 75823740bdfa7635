/*
 * Drives a sealed-credential vault through a relay server: it checks the server's authority before
 * enabling, enrolls helper identities and permit batches from signed requests the vault builds,
 * and reports pending revocations. Apart from the authority GET, each exchange goes through call,
 * which POSTs to a path under PREFIX. Every response is size-checked, parsed, and must hold
 * exactly the expected keys before any result goes back into the vault. The caller's current check
 * runs before and after each request, so a failed check aborts the exchange.
 */
package com.welrilio.messenger.nearby.relay

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SealedCredentials(
    private val vault: SealedCredentialVault,
    private val access: SealedCredentialVault.Access,
    private val request: (String, String, String?) -> String,
    private val cancelNetwork: () -> Unit = {},
) {
    data class Authority(
        val id: String,
        val publicKey: String,
        val serverTime: Long,
    )

    fun enable() {
        val current = vault.status()
        if (current.enabled) return
        /**
         * The check given to authority runs access.current with an empty block, once before and
         * once after the GET.
         */
        val authority = authority(request) { access.current(null) { } }
        /**
         * The fetched authority must equal the one pinned in the vault scope, or enabling fails
         * with IllegalArgumentException.
         */
        require(
            authority.id == vault.scope.authority &&
                authority.publicKey == vault.scope.issuerPublic,
        ) { "Sealed authority changed" }
        /**
         * Enables using the server's clock rather than the device's, with the generation read at
         * the start.
         */
        vault.enableAt(
            generation = current.generation,
            time = authority.serverTime,
        )
    }

    fun disable() {
        vault.setEnabled(false)
        cancelNetwork()
    }

    // Unless rotate is set, reuses the last ready enrollment; otherwise it resumes the first
    // unfinished one, or begins a new identity under a random UUID.
    fun helper(rotate: Boolean = false): SealedCredentialVault.Ticket {
        val selected = access.current(null) {
            val enrollments = vault.enrollments()
            if (!rotate) enrollments.lastOrNull { it.ready }?.let { active ->
                vault.identity(active.ticket)
                // return@current leaves only the lambda and hands the ready ticket back as its
                // result.
                return@current active.ticket
            }
            enrollments.firstOrNull { !it.ready }?.ticket
                ?: vault.beginIdentity(UUID.randomUUID().toString())
        }
        // For a ticket that is already ready, submitHelper returns before any network call.
        submitHelper(selected)
        return selected
    }

    fun submitHelper(
        selected: SealedCredentialVault.Ticket,
        current: () -> Unit = {},
    ) {
        current()
        // Makes resubmission idempotent: a ticket that is already ready sends nothing.
        if (vault.enrollments().any { it.ticket == selected && it.ready }) return
        val source = vault.identityRequest(selected)
        val body = JSONObject()
            .put("operation", source.operation)
            .put("created", source.created)
            .put("publicKey", source.publicKey)
            .put("signature", source.signature)
        // The retry check reruns current and rebuilds the vault request around the POST; the
        // rebuilt value is discarded, so only an exception from either call matters.
        val response = call("identity", body) {
            current()
            vault.identityRequest(selected)
        }
        exact(response, setOf("identity"))
        // The server's identity must be a non-empty string of at most 700 characters.
        vault.acceptIdentity(selected, string(response, "identity", 700))
    }

    fun batch(
        operation: String,
        route: SealedCredentialVault.Route,
        count: Int,
    ): SealedCredentialVault.Ticket {
        val selected = vault.beginBatch(operation, route, count)
        submitBatch(selected, route)
        return selected
    }

    fun pending(route: SealedCredentialVault.Route): List<SealedCredentialVault.Ticket> =
        vault.enrollments(route).filterNot { it.ready }.map { it.ticket }

    fun submitBatch(
        selected: SealedCredentialVault.Ticket,
        route: SealedCredentialVault.Route,
        current: () -> Unit = {},
    ) {
        current()
        if (vault.enrollments(route).any { it.ticket == selected && it.ready }) return
        val source = vault.batchRequest(selected, route)
        val body = JSONObject()
            .put("operation", source.operation)
            .put("created", source.created)
            .put("chat", source.chat)
            .put("context", source.context)
            .put(
                "keys",
                JSONArray(
                    source.keys.map { key ->
                        JSONObject()
                            .put("sourceKey", key.sourceKey)
                            .put("receiptKey", key.receiptKey)
                            .put("sourceProof", key.sourceProof)
                            .put("receiptProof", key.receiptProof)
                    },
                ),
            )
        val response = call("permits", body) {
            current()
            vault.batchRequest(selected, route)
        }
        exact(response, setOf("permits"))
        val values = response.get("permits") as? JSONArray
            ?: throw IllegalStateException("Invalid sealed permit response")
        // One permit is required per submitted key; for example, 3 keys need exactly 3 permits.
        require(values.length() == source.keys.size)
        // Each permit must be a string of at most 1,024 characters, and they are accepted in the
        // same order as the keys.
        val permits = List(values.length()) { index ->
            (values.get(index) as? String)
                ?.also { require(it.length <= 1_024) }
                ?: throw IllegalStateException("Invalid sealed permit")
        }
        vault.acceptBatch(selected, route, permits)
    }

    fun cancel(selected: SealedCredentialVault.Ticket) {
        vault.cancel(selected)
        cancelNetwork()
    }

    // Reports up to limit revocations in vault order and confirms each only after the server
    // answers "revoked". A failure throws mid-loop, so earlier confirmations stand and later ones
    // are not attempted. Returns how many were processed.
    fun revokePending(
        limit: Int = 8,
        current: () -> Unit = {},
    ): Int {
        require(limit in 1..8)
        current()
        return vault.revocations().take(limit).onEach { operation ->
            val response = call(
                "revoke",
                JSONObject().put("operation", operation),
            ) {
                current()
                access.current(null) { }
            }
            exact(response, setOf("state"))
            require(response.get("state") == "revoked")
            vault.confirmRevoked(operation)
        }.size
    }

    private fun call(
        path: String,
        body: JSONObject,
        current: () -> Unit,
    ): JSONObject {
        val text = body.toString()
        // The serialized body is capped at 6,500 characters before it is sent.
        require(text.length <= 6_500)
        current()
        val response = request("POST", "$PREFIX/$path", text)
        current()
        return parse(response)
    }

    companion object {
        private const val PREFIX = "/v2/nearby-relay/sealed"

        fun authority(
            request: (String, String, String?) -> String,
            current: () -> Unit,
        ): Authority {
            current()
            val response = request("GET", "$PREFIX/authority", null)
            current()
            val body = parse(response)
            exact(body, setOf("version", "authority", "publicKey", "serverTime"))
            // The version must parse as the integer 2.
            require(body.get("version") == 2)
            val id = string(body, "authority", 64)
            val publicKey = string(body, "publicKey", 124)
            SealedRelayTrust(id, publicKey)
            val serverTime = body.get("serverTime") as? Number
            // The time must be 1 to 16 digits with no leading zero, sign or fraction, so 0, -5 and
            // 1.5 are all rejected.
            require(serverTime?.toString()?.matches(Regex("[1-9][0-9]{0,15}")) == true)
            val value = serverTime.toString().toLong()
            // Largest integer a JSON number can carry without losing precision.
            require(value <= 9_007_199_254_740_991L)
            return Authority(id, publicKey, value)
        }

        private fun parse(response: String): JSONObject {
            // Two characters is the smallest possible object, "{}".
            require(response.length in 2..12_000)
            return JSONObject(response)
        }

        private fun exact(
            json: JSONObject,
            names: Set<String>,
        ) {
            val present = json.keys().asSequence().toSet()
            // Set equality rejects both missing and extra keys.
            require(present == names)
        }

        private fun string(
            json: JSONObject,
            key: String,
            max: Int,
        ): String {
            val value = json.get(key) as? String
                ?: throw IllegalStateException("Invalid sealed response field")
            // An empty string fails here, as does one longer than max.
            require(value.length in 1..max)
            return value
        }
    }
}
