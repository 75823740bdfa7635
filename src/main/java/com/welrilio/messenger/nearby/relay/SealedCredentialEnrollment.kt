/*
 * Builds the canonical byte strings that bind a relay enrollment to its authority, owner,
 * operation and timestamp, and signs them. Each binding is a newline-joined list of fields led by
 * a fixed tag. An identity request is one key pair signing its own binding. A batch request first
 * builds a binding over all public keys, and only then has each private key sign a per-index,
 * per-role proof over that binding's digest.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.security.KeyPair
import java.util.Base64

object SealedCredentialEnrollment {
    /**
     * Only lowercase hex matches, so an uppercase UUID for owner, operation, chat or context fails
     * the require checks.
     */
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    data class IdentityRequest(val operation: String, val created: Long, val publicKey: String, val signature: String)
    data class PermitKey(val sourceKey: String, val receiptKey: String, val sourceProof: String, val receiptProof: String)
    data class BatchRequest(val operation: String, val created: Long, val chat: String, val context: String, val keys: List<PermitKey>)

    private fun scope(authority: String, owner: String, operation: String) {
        require(SealedRelayPermit.HEX.matches(authority) && uuid.matches(owner) && uuid.matches(operation))
    }

    /**
     * Numbers are written with toString, so listOf("tag", 5L) becomes "tag\n5".
     */
    private fun bytes(fields: List<Any>): ByteArray = fields.joinToString("\n").toByteArray(Charsets.US_ASCII)

    private fun publicKey(pair: KeyPair): String =
        Base64.getEncoder().encodeToString(pair.public.encoded).also { StrangerRelayPermit.publicKey(it) }

    fun identityBinding(authority: String, owner: String, operation: String, created: Long, publicKey: String): ByteArray {
        scope(authority, owner, operation)
        StrangerRelayPermit.publicKey(publicKey)
        // Timestamp must be positive and below 2^53.
        require(created in 1..<9_007_199_254_740_992L)
        return bytes(
            listOf("shumim-sealed-helper-enroll-v2", authority, owner, operation, created, publicKey),
        )
    }

    fun batchBinding(authority: String, owner: String, request: BatchRequest): ByteArray {
        scope(authority, owner, request.operation)
        require(request.created in 1..<9_007_199_254_740_992L)
        require(uuid.matches(request.chat) && uuid.matches(request.context) && request.keys.size in 1..8)
        // Keys are laid out pairwise: source0, receipt0, source1, receipt1 and so on.
        val values = request.keys.flatMap { listOf(it.sourceKey, it.receiptKey) }
        // This rejects any key that appears twice anywhere in the batch, including one key used as
        // both source and receipt of the same pair.
        require(values.toSet().size == values.size)
        values.forEach { StrangerRelayPermit.publicKey(it) }
        return bytes(
            listOf(
                "shumim-sealed-batch-enroll-v2",
                authority,
                owner,
                request.operation,
                request.created,
                request.chat,
                request.context,
                request.keys.size,
            ) + values,
        )
    }

    fun keyProof(binding: ByteArray, index: Int, role: String): ByteArray {
        // The index range 0..7 matches the cap of eight key pairs per batch.
        require(index in 0..7 && role in listOf("source", "receipt"))
        return bytes(listOf("shumim-sealed-key-possession-v2", RelayEnvelope.digest(binding), index, role))
    }

    /**
     * The signature is checked against the public half before it is returned.
     */
    private fun sign(pair: KeyPair, body: ByteArray) =
        StrangerRelayPermit.sign(pair.private, body).also { StrangerRelayPermit.verify(pair.public, body, it) }

    fun identity(authority: String, owner: String, operation: String, created: Long, key: KeyPair): IdentityRequest {
        val encoded = publicKey(key)
        val binding = identityBinding(authority, owner, operation, created, encoded)
        return IdentityRequest(operation, created, encoded, sign(key, binding))
    }

    fun batch(
        authority: String,
        owner: String,
        operation: String,
        created: Long,
        chat: String,
        context: String,
        keys: List<Pair<KeyPair, KeyPair>>,
    ): BatchRequest {
        require(keys.size in 1..8)
        val unsigned = BatchRequest(
            operation,
            created,
            chat,
            context,
            keys.map { PermitKey(publicKey(it.first), publicKey(it.second), "", "") },
        )
        // The binding has to exist before any proof can be made, since every keyProof embeds its
        // digest.
        val binding = batchBinding(authority, owner, unsigned)
        return unsigned.copy(
            keys = unsigned.keys.mapIndexed { index, u ->
                u.copy(
                    sourceProof = sign(keys[index].first, keyProof(binding, index, "source")),
                    receiptProof = sign(keys[index].second, keyProof(binding, index, "receipt")),
                )
            },
        )
    }
}
