/*
 * Validates and canonicalizes the JSON records used to prepare a fresh initial group for a
 * conversation, and turns any failed check into an IllegalStateException with the message
 * "fresh_initial_changed". An Authority bundles the relationship, members, journal digest, access
 * epoch and expiry, and each time-taking entry point first runs Authority.check(now). newIntent
 * builds a request record and passes it back through intent, so a new record and a stored one meet
 * the same checks. discovery checks the server's view of the conversation. metadata, preparation
 * and continuation all validate a server record through result, which binds the core to both the
 * authority and the Intent.
 */
package com.welrilio.messenger.mlslab

import com.welrilio.messenger.network.BrowserDeviceContext

import java.util.Base64

import kotlin.math.abs

import org.json.JSONObject

object FreshInitialPreparation {
    /**
     * The exact key set every server status record carries. metadata adds "packages" only for a
     * non-terminal begin, and preparation and continuation always add "welcome", "capabilities"
     * and "packages".
     */
    private val publicKeys = setOf(
        "status", "core", "coreDigest", "offer", "proposalDigest", "terminalAt", "abortReason"
    )

    private fun ok(value: Boolean) {
        check(value) { "fresh_initial_changed" }
    }

    /**
     * The size limit counts UTF-8 bytes and is checked before parsing. The default is 1 MiB, and
     * callers pass 64 KiB for the smaller records. A top level that is not a JSON object is
     * rejected.
     */
    private fun parsed(text: String, maximum: Int = 1024 * 1024): Map<*, *> {
        ok(text.encodeToByteArray().size <= maximum)
        return FreshJson.parse(text) as? Map<*, *> ?: error("fresh_initial_changed")
    }

    /**
     * Set equality means a missing key and an extra key both fail.
     */
    private fun exact(value: Map<*, *>, vararg keys: String) {
        ok(value.keys == keys.toSet())
    }

    /**
     * The value from FreshCutoverStore.uuid is not used. The original text is returned unchanged.
     */
    private fun uuid(value: Any?): String {
        val text = value as? String ?: error("fresh_initial_changed")
        FreshCutoverStore.uuid(text)
        return text
    }

    /**
     * Exactly 64 lowercase hex characters, so an uppercase digest is rejected.
     */
    private fun hash(value: Any?): String {
        val text = value as? String ?: error("fresh_initial_changed")
        ok(Regex("[0-9a-f]{64}").matches(text))
        return text
    }

    /**
     * The regex forbids leading zeros and allows at most 19 digits. toLongOrNull then rejects
     * 19-digit values above Long.MAX_VALUE, such as "9999999999999999999". The value stays a
     * String, so callers compare counters as text, for example against "0".
     */
    private fun decimal(value: Any?): String {
        val text = value as? String ?: error("fresh_initial_changed")
        ok(Regex("0|[1-9][0-9]{0,18}").matches(text) && text.toLongOrNull()?.let { it >= 0 } == true)
        return text
    }

    // Positive whole numbers below 2^53 - 1.
    private fun number(value: Any?): Long {
        val text = value as? Number ?: error("fresh_initial_changed")
        val n = text.toDouble()
        // NaN fails every comparison here, and infinity fails the MAX_VALUE bound. The remainder
        // test rejects fractions, so 1.5 fails and 0 fails the lower bound.
        ok(abs(n) <= Double.MAX_VALUE && n >= 1 && n < 9007199254740991.0 && n % 1.0 == 0.0)
        return n.toLong()
    }

    /**
     * Normalizes a relationship record. The key set is checked first, then the record goes through
     * BrowserDeviceContext. The result is re-parsed and written with FreshJson, so two equal
     * relationships give identical text.
     */
    fun relationship(json: String): String {
        val value = parsed(json, 64 * 1024)
        exact(value, "version", "server", "conversationId", "legacyContextId", "contactRevision", "accounts", "leaderDeviceId")
        // Any context id other than the legacy one, removed again after validation.
        val context = if (value["legacyContextId"] == "00000000-0000-4000-8000-000000000001") {
            "00000000-0000-4000-8000-000000000002"
        } else {
            "00000000-0000-4000-8000-000000000001"
        }
        // The temporary contextId is removed from the output, so the returned text never carries a
        // context id.
        val neutral = BrowserDeviceContext(JSONObject(json).put("contextId", context)).json()
            .apply { remove("contextId") }
        return FreshJson.write(parsed(neutral.toString()))
    }

    /**
     * The counters are fixed at "0" because a fresh initial request follows no earlier proposal or
     * route. The record is then validated by intent before it is returned.
     */
    fun newIntent(authority: Authority, operation: String, now: Long): Intent {
        authority.check(now)
        uuid(operation)
        val relationship = parsed(authority.relationship)
        val wire = FreshJson.write(
            linkedMapOf(
                "operationId" to operation,
                "expectedProposalCounter" to "0",
                "previousRouteGeneration" to "0",
                "relationship" to relationship,
            )
        )
        return intent(
            FreshJson.write(
                linkedMapOf(
                    "version" to 1,
                    "kind" to "fresh-primary-initial-v1",
                    "createdAt" to now,
                    "authority" to parsed(authority.binding()),
                    "requestWire" to wire,
                    "requestDigest" to FreshCutoverStore.hash(wire.encodeToByteArray()),
                )
            ),
            authority,
            now
        )
    }

    /**
     * Rebuilds an Intent from a stored record and rejects it unless it still matches the given
     * authority at now.
     */
    fun intent(record: String, authority: Authority, now: Long): Intent {
        authority.check(now)
        val value = parsed(record, 64 * 1024)
        exact(value, "version", "kind", "createdAt", "authority", "requestWire", "requestDigest")
        // The authority is compared as parsed maps against the current binding. A record made
        // under a different journal digest or access epoch therefore fails.
        ok(number(value["version"]) == 1L && value["kind"] == "fresh-primary-initial-v1" &&
            number(value["createdAt"]) <= now && value["authority"] == parsed(authority.binding()))
        val wire = value["requestWire"] as? String ?: error("fresh_initial_changed")
        val request = parsed(wire, 64 * 1024)
        exact(request, "operationId", "expectedProposalCounter", "previousRouteGeneration", "relationship")
        ok(request["expectedProposalCounter"] == "0" && request["previousRouteGeneration"] == "0" &&
            request["relationship"] == parsed(authority.relationship) && FreshJson.write(request) == wire)
        ok(hash(value["requestDigest"]) == FreshCutoverStore.hash(wire.encodeToByteArray()))
        // This cast holds because the relationship was just compared equal to a parsed map.
        val relationship = request["relationship"] as Map<*, *>
        return Intent(record, wire, hash(value["requestDigest"]), uuid(relationship["conversationId"]), uuid(request["operationId"]))
    }

    /**
     * requestDigest is the hash of requestWire. conversation comes from the relationship inside
     * the request.
     */
    class Intent(
        val record: String,
        val requestWire: String,
        val requestDigest: String,
        val conversation: String,
        val operation: String,
    ) {
        /**
         * A shorter request that names the same conversation and operation and again expects
         * proposal counter "0".
         */
        fun recoveryWire(): String = FreshJson.write(
            linkedMapOf("conversationId" to conversation, "operationId" to operation, "expectedProposalCounter" to "0")
        )
    }

    /**
     * initial is true only when the server reports no group state at all.
     */
    class Discovery(val json: String, val initial: Boolean)

    fun discovery(text: String, conversation: String): Discovery {
        val value = parsed(text, 64 * 1024)
        exact(value, "version", "conversationId", "minimumProtocol", "generation", "proposalCounter", "proposal")
        val minimum = number(value["minimumProtocol"])
        val generation = decimal(value["generation"])
        val proposalCounter = decimal(value["proposalCounter"])
        ok(number(value["version"]) == 1L && uuid(value["conversationId"]) == conversation &&
            minimum in 1..2)
        val native = minimum == 1L
        /**
         * A native protocol (minimum 1) requires generation "0", and minimum 2 requires a nonzero
         * generation. For example, minimum 2 with generation "5" gives false != true, so it
         * passes.
         */
        ok(native != (generation != "0"))
        val proposal = value["proposal"]
        if (proposal == null) {
            ok(native && proposalCounter == "0")
        } else {
            val row = proposal as? Map<*, *> ?: error("fresh_initial_changed")
            exact(row, "status", "expired", "key")
            val status = row["status"]
            // A proposal needs a nonzero counter. Minimum protocol 2 appears exactly when the
            // proposal is adopted.
            ok(status in listOf("preparing", "ready", "aborted", "adopted") && row["expired"] is Boolean &&
                proposalCounter != "0" && (minimum == 2L) == (status == "adopted"))
            // Only "preparing" and "ready" may be reported as expired.
            if (status == "aborted" || status == "adopted") ok(row["expired"] == false)
            // The key may be null. When present, it must belong to this conversation and carry the
            // same counter as the record.
            row["key"]?.let { raw ->
                val key = raw as? Map<*, *> ?: error("fresh_initial_changed")
                exact(key, "conversationId", "proposalId", "proposalCounter", "coreDigest", "proposalDigest")
                ok(uuid(key["conversationId"]) == conversation && decimal(key["proposalCounter"]) == proposalCounter)
                uuid(key["proposalId"])
                hash(key["coreDigest"])
                key["proposalDigest"]?.let { hash(it) }
                if (status == "preparing") ok(key["proposalDigest"] == null)
                if (status == "ready" || status == "adopted") ok(key["proposalDigest"] != null)
            }
        }
        /**
         * The record is returned in its canonical form. A native record with generation "0" must
         * already have counter "0" and no proposal, by the checks above.
         */
        return Discovery(FreshJson.write(value), native && generation == "0" && proposalCounter == "0" && proposal == null)
    }

    /**
     * Parses a core through FreshReadinessCanonical and ties it to the authority and the intent.
     */
    fun core(text: String, authority: Authority, intent: Intent, now: Long): FreshReadinessCanonical.Core {
        authority.check(now)
        val core = FreshReadinessCanonical.freshCoreBinding(text)
        val parsedCore = parsed(core.normalizedJson())
        val target = parsedCore["target"] as Map<*, *>
        // The contextId is dropped because relationship() also strips it. Without this, the target
        // could never equal the authority relationship.
        val targetBinding = target.filterKeys { it != "contextId" }
        // The core must be the first proposal ("1") on route generation "0". It must not be
        // created after now, and its channel must not outlive the authority.
        ok(targetBinding == parsed(authority.relationship) && targetBinding == parsed(intent.requestWire)["relationship"] &&
            parsedCore["members"] == FreshJson.parse(authority.members) &&
            parsedCore["proposalCounter"] == "1" && parsedCore["previousRouteGeneration"] == "0" &&
            number(parsedCore["createdAt"]) <= now &&
            number(parsedCore["channelExpiresAt"]) <= authority.validUntil)
        return core
    }

    class Authority(
        val relationship: String,
        val members: String,
        val journalDigest: String,
        val accessEpoch: String,
        val validUntil: Long,
    ) {
        /**
         * hash() throws if journalDigest is not 64 lowercase hex characters, so an unusable
         * binding is never produced.
         */
        fun binding(): String = FreshJson.write(
            linkedMapOf("relationship" to parsed(relationship), "members" to FreshJson.parse(members), "journalDigest" to hash(journalDigest), "accessEpoch" to accessEpoch)
        )

        fun check(now: Long) {
            // now must lie strictly inside (0, validUntil). The relationship is re-normalized only
            // for its checks, and its result is discarded.
            ok(now > 0 && now < validUntil && accessEpoch.isNotEmpty())
            FreshInitialPreparation.relationship(relationship)
        }

        /**
         * Both authorities must be valid at now and have the same binding and expiry.
         */
        fun unchanged(other: Authority, now: Long) {
            check(now)
            other.check(now)
            ok(binding() == other.binding() && validUntil == other.validUntil)
        }
    }

    class Result(val status: String, val core: FreshReadinessCanonical.Core, val proposalDigest: String?) {
        /**
         * Builds the key in the same shape that discovery accepts. proposalDigest is null until an
         * offer exists.
         */
        fun key(): String {
            val value = JSONObject(core.normalizedJson())
            return FreshJson.write(
                linkedMapOf(
                    "conversationId" to value.getJSONObject("target").getString("conversationId"),
                    "proposalId" to value.getString("proposalId"),
                    "proposalCounter" to value.getString("proposalCounter"),
                    "coreDigest" to core.digest,
                    "proposalDigest" to proposalDigest,
                )
            )
        }
    }

    class Preparation(
        val core: FreshReadinessCanonical.Core,
        val capabilities: String,
        private val packages: Map<String, ByteArray>,
    ) {
        /**
         * Each array is copied, so changes made by a caller do not reach the held bytes.
         */
        fun packages(): Map<String, ByteArray> = packages.mapValues { it.value.copyOf() }
    }

    class Continuation(
        val preparation: Preparation,
        val status: String,
        val offer: String?,
        val proposalDigest: String?,
        private val welcome: ByteArray?,
    ) {
        /**
         * Returns a copy of the welcome bytes, or null while the status is preparing.
         */
        fun welcome(): ByteArray? = welcome?.copyOf()
    }

    /**
     * Shared validation for all server status records. Status, offer, proposal digest and
     * timestamps must agree with each other and with the core.
     */
    private fun result(value: Map<*, *>, authority: Authority, intent: Intent, now: Long): Result {
        val coreJson = FreshJson.write(value["core"])
        val core = core(coreJson, authority, intent, now)
        val parsedCore = parsed(core.normalizedJson())
        ok(value["coreDigest"] == core.digest)
        val status = value["status"] as? String ?: error("fresh_initial_changed")
        ok(status in listOf("preparing", "ready", "aborted", "adopted"))
        // The offer is bound to this core's digest and member count. With no offer, both sides of
        // the next check are null.
        val offer = value["offer"]?.let { FreshReadinessCanonical.freshProposalBinding(FreshJson.write(it), core.digest, core.members().size) }
        ok(value["proposalDigest"] == offer?.digest)
        if (status == "preparing") ok(offer == null)
        if (status == "ready" || status == "adopted") ok(offer != null)
        if (status == "aborted" || status == "adopted") {
            val terminal = number(value["terminalAt"])
            // The terminal time lies between the core's creation and now.
            ok(terminal >= number(parsedCore["createdAt"]) && terminal <= now)
            if (status == "adopted") ok(terminal < number(parsedCore["proposalExpiresAt"]) && value["abortReason"] == null)
            else {
                ok(value["abortReason"] in listOf("expired", "requested"))
                // With proposalExpiresAt 5000, an "expired" abort at 5000 passes and one at 4999
                // fails.
                if (value["abortReason"] == "expired") ok(terminal >= number(parsedCore["proposalExpiresAt"]))
            }
        } else ok(value["terminalAt"] == null && value["abortReason"] == null && now < number(parsedCore["proposalExpiresAt"]))
        return Result(status, core, offer?.digest)
    }

    fun metadata(text: String, begin: Boolean, authority: Authority, intent: Intent, now: Long): Result {
        val value = parsed(text)
        val terminal = value["status"] == "aborted" || value["status"] == "adopted"
        // For example, begin with status "ready" requires "packages", while begin with status
        // "adopted" forbids it.
        ok(value.keys == publicKeys + (if (begin && !terminal) setOf("packages") else emptySet()))
        val result = result(value, authority, intent, now)
        // The packages are validated here, but only the Result is returned.
        if (begin && !terminal) packages(value["packages"], result.core)
        return result
    }

    private fun packages(raw: Any?, core: FreshReadinessCanonical.Core): Map<String, ByteArray> {
        val packages = raw as? List<*> ?: error("fresh_initial_changed")
        // The packages must match the core's keyPackages in count and in order.
        val expected = parsed(core.normalizedJson())["keyPackages"] as List<*>
        ok(packages.size == expected.size)
        return packages.mapIndexed { index, raw ->
            val item = raw as? Map<*, *> ?: error("fresh_initial_changed")
            val binding = expected[index] as Map<*, *>
            exact(item, "deviceId", "id", "expiresAt", "keyPackage")
            ok(item["deviceId"] == binding["deviceId"] && item["id"] == binding["id"] &&
                number(item["expiresAt"]) == number(binding["expiresAt"]))
            val wireText = item["keyPackage"] as? String ?: error("fresh_initial_changed")
            // 21848 is 4 × ceil(16384 / 3), the longest Base64 text for the 16384-byte maximum.
            // This bounds the input before decoding.
            ok(wireText.length <= 21848)
            val wire = Base64.getDecoder().decode(wireText)
            // Re-encoding must reproduce the text exactly, so an alternative encoding of the same
            // bytes fails. The id must be the hash of the decoded bytes.
            ok(wire.size in 1..16384 && Base64.getEncoder().encodeToString(wire) == wireText &&
                FreshCutoverStore.hash(wire) == item["id"])
            // If two entries share a deviceId, toMap keeps the later one.
            uuid(item["deviceId"]) to wire
        }.toMap()
    }

    /**
     * Accepts only a preparing record with no welcome. Its core must match the expected saved
     * core.
     */
    fun preparation(text: String, authority: Authority, intent: Intent, expected: String, now: Long): Preparation {
        val value = parsed(text)
        ok(value.keys == publicKeys + setOf("welcome", "capabilities", "packages"))
        val result = result(value, authority, intent, now)
        sameCore(expected, result.core)
        ok(result.status == "preparing" && value["welcome"] == null)
        val capabilities = value["capabilities"] as? List<*> ?: error("fresh_initial_changed")
        // The capabilities list has one entry per core member. Its canonical JSON may not exceed
        // 400 KiB.
        ok(capabilities.size == result.core.members().size)
        val capabilityJson = FreshJson.write(capabilities)
        ok(capabilityJson.encodeToByteArray().size <= 400 * 1024)
        return Preparation(result.core, capabilityJson, packages(value["packages"], result.core))
    }

    fun continuation(text: String, authority: Authority, intent: Intent, expected: String, now: Long): Continuation {
        val value = parsed(text)
        ok(value.keys == publicKeys + setOf("welcome", "capabilities", "packages"))
        val result = result(value, authority, intent, now)
        sameCore(expected, result.core)
        // Both statuses share the package and capability checks. Only "ready" goes on to carry a
        // welcome.
        ok(result.status == "preparing" || result.status == "ready")
        val capabilities = value["capabilities"] as? List<*> ?: error("fresh_initial_changed")
        ok(capabilities.size == result.core.members().size)
        val capabilityJson = FreshJson.write(capabilities)
        ok(capabilityJson.encodeToByteArray().size <= 400 * 1024)
        val shared = Preparation(result.core, capabilityJson, packages(value["packages"], result.core))
        if (result.status == "preparing") {
            ok(value["welcome"] == null)
            return Continuation(shared, result.status, null, null, null)
        }
        // result has already required an offer for "ready", so the offer here is not null.
        val offer = FreshJson.write(value["offer"])
        val welcomeText = value["welcome"] as? String ?: error("fresh_initial_changed")
        // 349528 is 4 × ceil(262144 / 3), the longest Base64 text for a welcome of at most 262144
        // bytes.
        ok(welcomeText.length <= 349528)
        val welcome = Base64.getDecoder().decode(welcomeText)
        val parsedOffer = parsed(offer)
        ok(welcome.size in 1..262144 &&
            Base64.getEncoder().encodeToString(welcome) == welcomeText &&
            number(parsedOffer["welcomeSize"]) == welcome.size.toLong() &&
            parsedOffer["welcomeHash"] == FreshCutoverStore.hash(welcome))
        return Continuation(shared, result.status, offer, result.proposalDigest, welcome)
    }

    /**
     * A null saved core skips the comparison. Otherwise, both the digest and the canonical bytes
     * must be equal.
     */
    fun sameCore(saved: String?, value: FreshReadinessCanonical.Core) {
        if (saved == null) return
        val previous = FreshReadinessCanonical.freshCoreBinding(saved)
        ok(previous.digest == value.digest && previous.canonical().contentEquals(value.canonical()))
    }
}
