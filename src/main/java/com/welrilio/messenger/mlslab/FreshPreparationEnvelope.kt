/*
 * Checks server responses from a fresh preparation exchange against locally held core, offer and
 * readiness state, and throws one fixed error on any mismatch. Each public method parses the text
 * under a byte cap, requires an exact key set, and compares fields with local values. observed
 * also checks the status branch, the welcome bytes, the key packages and the capabilities, then
 * returns the capabilities and the observation re-serialized. Decoded byte arrays are zeroed once
 * compared.
 */
package com.welrilio.messenger.mlslab

import java.util.Base64
import org.json.JSONObject

object FreshPreparationEnvelope {
    data class Observed(val capabilities: String, val observation: String)

    /**
     * Keys common to every preparation response; offered requires exactly these, and observed
     * requires these plus four more.
     */
    private val publicKeys = setOf("status", "core", "coreDigest", "offer", "proposalDigest", "terminalAt", "abortReason")
    private fun requireWire(ok: Boolean) { if (!ok) error("fresh_preparation_response_changed") }
    /**
     * The cap applies to the UTF-8 byte length before parsing, and any JSON that is not an object
     * is rejected.
     */
    private fun parsed(text: String, max: Int): Map<*, *> = text.toByteArray(Charsets.UTF_8).let { bytes ->
        requireWire(bytes.size <= max)
        FreshJson.parse(text) as? Map<*, *> ?: error("fresh_preparation_response_changed")
    }
    /**
     * The core binding is recomputed from the response's own core JSON and must match the local
     * digest and canonical bytes; terminalAt and abortReason must be null.
     */
    private fun sameCore(value: Map<*, *>, core: FreshReadinessCanonical.Core) {
        val given = FreshReadinessCanonical.freshCoreBinding(FreshJson.write(value["core"]))
        requireWire(given.digest == core.digest && given.canonical().contentEquals(core.canonical()) &&
            value["coreDigest"] == core.digest && value["terminalAt"] == null && value["abortReason"] == null)
    }
    /**
     * The offer binding is derived with the local core digest and member count, so an offer bound
     * to a different core fails.
     */
    private fun sameOffer(value: Map<*, *>, core: FreshReadinessCanonical.Core, local: FreshCandidateStore.Offer) {
        requireWire(FreshReadinessCanonical.freshProposalBinding(
            FreshJson.write(value["offer"]), core.digest, core.members().size).digest == local.digest &&
            value["proposalDigest"] == local.digest)
    }
    // Only non-empty, canonically encoded Base64 within the size limit is accepted.
    private fun decoded(value: Any?, maximum: Int): ByteArray {
        // The length bound is checked before decoding, e.g. a maximum of 262144 allows
        // ((262144+2)/3)*4 = 349528 characters.
        requireWire(value is String && value.length <= ((maximum + 2) / 3) * 4)
        val bytes = try { Base64.getDecoder().decode(value as String) } catch (e: IllegalArgumentException) { error("fresh_preparation_response_changed") }
        // Re-encoding must reproduce the exact input string, which rejects any alternative
        // encoding of the same bytes.
        requireWire(bytes.isNotEmpty() && bytes.size <= maximum && Base64.getEncoder().encodeToString(bytes) == value)
        return bytes
    }

    fun observed(text: String, core: FreshReadinessCanonical.Core, own: String, local: FreshCandidateStore.Offer): Observed {
        val value = parsed(text, 1048576)
        requireWire(value.keys == publicKeys + setOf("welcome", "capabilities", "packages", "observation"))
        sameCore(value, core)
        val coreJson = JSONObject(core.normalizedJson())
        // The leader decides both which statuses are allowed and which key packages are expected.
        val leader = coreJson.getJSONObject("target").getString("leaderDeviceId")
        when (value["status"]) {
            "preparing" -> requireWire(own == leader && value["offer"] == null && value["proposalDigest"] == null && value["welcome"] == null)
            "ready" -> {
                sameOffer(value, core, local)
                val w = decoded(value["welcome"], 262144)
                val localWelcome = local.welcome()
                // Both arrays are zeroed even when the comparison throws.
                try { requireWire(w.contentEquals(localWelcome)) } finally { w.fill(0); localWelcome.fill(0) }
            }
            else -> error("fresh_preparation_response_changed")
        }
        val observation = value["observation"] as? Map<*, *> ?: error("fresh_preparation_response_changed")
        // The observation must echo the top-level status and proposal digest; in the preparing
        // case both are null.
        requireWire(observation["status"] == value["status"] && observation["proposalDigest"] == value["proposalDigest"])
        val packages = value["packages"] as? List<*> ?: error("fresh_preparation_response_changed")
        // The leader expects every key package in core order, and any other device expects only
        // its own entries.
        val expectedPackages = coreJson.getJSONArray("keyPackages").let { array -> (0 until array.length()).map { array.getJSONObject(it) }.filter { own == leader || it.getString("deviceId") == own } }
        requireWire(packages.size == expectedPackages.size)
        packages.forEachIndexed { index, candidate ->
            val given = candidate as? Map<*, *> ?: error("fresh_preparation_response_changed")
            val expected = expectedPackages[index]
            // expiresAt is compared as a double, so a JSON number that parses as either integer or
            // floating point matches the stored long.
            requireWire(given.keys == setOf("deviceId", "id", "expiresAt", "keyPackage") && given["deviceId"] == expected.getString("deviceId") && given["id"] == expected.getString("id") && (given["expiresAt"] as? Number)?.toDouble() == expected.getLong("expiresAt").toDouble())
            val bytes = decoded(given["keyPackage"], 16384)
            // The package id must equal the hash of the decoded key package bytes.
            try { requireWire(FreshCutoverStore.hash(bytes) == expected.getString("id")) } finally { bytes.fill(0) }
        }
        val capabilities = value["capabilities"] as? List<*> ?: error("fresh_preparation_response_changed")
        // One capability entry per core member, and the serialized list must stay within 409600
        // bytes.
        requireWire(capabilities.size == core.members().size)
        val capabilitiesJson = FreshJson.write(capabilities)
        requireWire(capabilitiesJson.toByteArray(Charsets.UTF_8).size <= 409600)
        return Observed(capabilitiesJson, FreshJson.write(observation))
    }

    fun offered(text: String, core: FreshReadinessCanonical.Core, local: FreshCandidateStore.Offer) {
        val value = parsed(text, 150000)
        requireWire(value.keys == publicKeys && value["status"] == "ready"); sameCore(value, core); sameOffer(value, core, local)
    }

    fun ready(text: String, core: FreshReadinessCanonical.Core, own: String, saved: FreshCandidateStore.SavedReady) {
        val value = parsed(text, 8192)
        // The expected readiness digest is rebuilt from the saved readiness body, proposal digest,
        // offer group context hash and core members.
        val digest = FreshReadinessCanonical.freshReadinessBinding(saved.readiness().getJSONObject("body").toString(), saved.proposalDigest(), saved.offer().getString("groupContextHash"), core.members()).digest
        requireWire(value.keys == setOf("deviceId", "readinessDigest", "proposalDigest") && value["deviceId"] == own && value["readinessDigest"] == digest && value["proposalDigest"] == saved.proposalDigest())
    }

    /**
     * Takes the same shape as ready but compares against digests the caller supplies instead of
     * recomputing them.
     */
    fun acknowledgedReady(text: String, own: String, proposalDigest: String, readinessDigest: String) {
        val value = parsed(text, 8192)
        requireWire(value.keys == setOf("deviceId", "readinessDigest", "proposalDigest") && value["deviceId"] == own && value["readinessDigest"] == readinessDigest && value["proposalDigest"] == proposalDigest)
    }
}
