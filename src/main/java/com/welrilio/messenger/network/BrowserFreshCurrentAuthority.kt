/*
 * Re-derives the state of a fresh proposal, certificate, preparation or abort from the live
 * account rosters and pins that state while a caller's operation runs, all inside one writable
 * database transaction. withRetainedOwner opens the transaction and requires the stored identity
 * to equal the owner both before and after the work. withPins, withPreparation and withAbort run
 * inside it. They compare their input against the live rosters, the journal returned by the store
 * and the access lease, then pass a snapshot (Current, PreparationMetadata or AbortCurrent) to the
 * operation. Each snapshot keeps copied journal bytes and is rechecked before and after the
 * operation, so any drift throws and the transaction is never marked successful.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAbortEnvelope
import com.welrilio.messenger.mlslab.FreshAbortRequest
import com.welrilio.messenger.mlslab.FreshCertificateCanonical
import com.welrilio.messenger.mlslab.FreshInitialPreparation
import com.welrilio.messenger.mlslab.FreshReadinessCanonical
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Revalidates the current fresh rosters and local authority inside one database transaction. */
internal class BrowserFreshCurrentAuthority(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val controller: BrowserLinkController,
    private val store: AndroidBrowserLinkStore,
    private val identity: DeviceIdentity,
    private val access: DeviceCredentialStore.AccessLease,
    private val configuredOrigin: String,
) {
    /**
     * Snapshot of a core and capability bundle that withPins has verified against live rosters.
     * Its recheck tests that the journal, access lease, time window and member expiries still
     * match the moment of capture.
     */
    class Current private constructor(
        val core: FreshReadinessCanonical.Core,
        canonicalCoreJson: String,
        capabilityJson: String,
        journal: ByteArray,
        val policy: PrimaryDeviceMessages.Policy,
        val memberBinding: String,
        private val owner: String,
        private val authority: BrowserFreshCurrentAuthority,
        private val requireOpenProposal: Boolean,
    ) {
        /**
         * Core and capabilities are kept as text, so each accessor parses a new object and a
         * caller that mutates its result cannot alter the pinned copy.
         */
        private val canonicalCoreJson = canonicalCoreJson
        private val capabilityJson = capabilityJson
        /**
         * Copied on capture and again on every read, so neither the caller's array nor a returned
         * array can change the pinned journal.
         */
        private val journalBytes = journal.copyOf()

        fun coreJson(): JSONObject = JSONObject(canonicalCoreJson)
        fun capabilities(): JSONArray = JSONArray(capabilityJson)
        fun journal(): ByteArray = journalBytes.copyOf()

        /**
         * Requires every authenticated capability body to support photo history; a single one that
         * does not throws. Through withPins the array always holds between 1 and 100 entries.
         */
        internal fun requirePhotoHistory() {
            recheck()
            val values = capabilities()
            repeat(values.length()) { index ->
                val body = values.getJSONObject(index).getJSONObject("body")
                val capability = BrowserEpochCapability.parse(body)
                if (!capability.supportsPhotoHistory()) {
                    throw IllegalStateException("fresh_photo_capabilities_pending")
                }
            }
        }

        /** Rechecks the pinned state and returns the current access epoch. */
        internal fun accessEpoch(): String {
            recheck()
            return authority.access.epoch
        }

        /**
         * Checks run in order: an open transaction, the owner's access, an unchanged journal with
         * no pending roster change, the time window, then member expiry. The first failure throws.
         */
        fun recheck() {
            if (!authority.database.writableDatabase.inTransaction()) {
                throw IllegalStateException("fresh_ordinary_lock_required")
            }
            authority.checkAccess(owner)
            // A pending roster change counts as a change even when the stored journal bytes still
            // match.
            if (!journalBytes.contentEquals(authority.store.read()) || authority.controller.pending() != null) {
                throw IllegalStateException("fresh_account_changed")
            }
            val now = System.currentTimeMillis()
            val current = coreJson()
            // The window is half-open. With createdAt 1000 and an expiry of 5000, a clock reading
            // of 999 or of 5000 throws, and 4999 passes. Open-proposal callers are bounded by
            // proposalExpiresAt, and certificate callers by channelExpiresAt.
            if (now < current.getLong("createdAt") ||
                now >= current.getLong(if (requireOpenProposal) "proposalExpiresAt" else "channelExpiresAt")
            ) {
                throw IllegalStateException("fresh_proposal_expired")
            }
            policy.members.forEach {
                // A member with no expiry never lapses. One expiring at exactly the current
                // millisecond already counts as expired.
                val expires = it.expiresAt
                if (expires != null && expires <= now) throw IllegalStateException("fresh_member_expired")
            }
        }

        companion object {
            /**
             * Normalizes the core and serializes the capabilities once, so every later coreJson
             * and capabilities call parses the same canonical text.
             */
            fun capture(
                core: FreshReadinessCanonical.Core,
                capabilities: JSONArray,
                journal: ByteArray,
                policy: PrimaryDeviceMessages.Policy,
                memberBinding: String,
                owner: String,
                authority: BrowserFreshCurrentAuthority,
                requireOpenProposal: Boolean,
            ): Current = Current(
                core,
                core.normalizedJson(),
                capabilities.toString(),
                journal,
                policy,
                memberBinding,
                owner,
                authority,
                requireOpenProposal,
            )
        }
    }

    /** Resolves live account rosters and runs [operation] against the pinned open proposal. */
    fun <T> withCurrent(
        untrustedCore: String,
        untrustedCapabilities: String,
        operation: (Current) -> T,
    ): T = withPins(untrustedCore, untrustedCapabilities, true, operation)

    /** Verifies a certificate's readiness signatures against the live rosters before running [operation]. */
    fun <T> withCertificate(
        untrusted: String,
        operation: (Current, FreshCertificateCanonical.Parsed) -> T,
    ): T {
        // The core and capabilities checked by withPins are taken from the certificate itself.
        // Passing false to withPins bounds the certificate by channelExpiresAt instead of the
        // proposal expiry.
        val parsed = FreshCertificateCanonical.parse(untrusted)
        val certificate = JSONObject(parsed.normalizedJson())
        val core = parsed.core.normalizedJson()
        val capabilities = certificate.getJSONArray("capabilities").toString()
        return withPins(core, capabilities, false) { current ->
            val readiness = certificate.getJSONArray("readiness")
            val members = current.coreJson().getJSONArray("members")
            val hashBytes = hexBytes(parsed.groupContextHash)
            for (index in 0 until readiness.length()) {
                val item = readiness.getJSONObject(index)
                // The binding covers the readiness body, the proposal digest, the group context
                // hash and the full member list, so a signature cannot be replayed against another
                // proposal or member set.
                val binding = FreshReadinessCanonical.freshReadinessBinding(
                    item.getJSONObject("body").toString(),
                    parsed.proposalDigest,
                    parsed.groupContextHash,
                    current.core.members(),
                )
                val signature = Base64.getUrlDecoder().decode(
                    BrowserDeviceRoster.key(item.getString("signature"), 64),
                )
                val key = Base64.getUrlDecoder().decode(
                    BrowserDeviceRoster.key(members.getJSONObject(index).getString("key"), 32),
                )
                // Verification uses the snapshot's pinned journal, not a fresh read from the
                // store.
                store.verifyFreshReadiness(
                    current.journal(),
                    binding.binding(),
                    hashBytes,
                    key,
                    signature,
                )
            }
            // Rechecked after the signature loop and just before the operation, because the loop
            // reads the store and takes time. withPins rechecks again once the operation returns.
            current.recheck()
            operation(current, parsed)
        }
    }

    /** Runs certificate verification and [operation] inside the coordinator's installed transaction. */
    internal fun <T> withInstalledCertificate(
        untrusted: String,
        operation: (Current, FreshCertificateCanonical.Parsed) -> T,
    ): T = withRetainedOwner(controller.owner) {
        store.freshCoordinatorStore().withInstalledTransaction {
            withCertificate(untrusted, operation)
        }
    }

    private fun hexBytes(value: String): ByteArray {
        // Only exactly 64 lowercase hex characters are accepted; anything else fails check with
        // IllegalStateException. Each pair becomes one of 32 bytes; for example "ff" parses to 255
        // and is stored as the byte -1.
        check(Regex("[0-9a-f]{64}").matches(value))
        return ByteArray(32) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    /** Runs [operation] inside the coordinator's readiness transaction with the owner retained. */
    internal fun <T> withReadinessCurrent(
        core: String,
        capabilities: String,
        operation: (Current) -> T,
    ): T = withRetainedOwner(controller.owner) {
        store.freshCoordinatorStore().withReadinessTransaction {
            withPins(core, capabilities, true, operation)
        }
    }

    /**
     * Snapshot of an abort request and its terminal envelope. It holds the journal as read when
     * withAbort started, and its recheck validates the abort against the owner's own live roster
     * instead of the full member set.
     */
    class AbortCurrent private constructor(
        val request: FreshAbortRequest,
        val terminal: FreshAbortEnvelope,
        journal: ByteArray,
        private val parent: BrowserFreshCurrentAuthority,
    ) {
        private val journal = journal.copyOf()

        fun journal(): ByteArray = journal.copyOf()
        fun accessEpoch(): String {
            recheck()
            return parent.access.epoch
        }

        fun recheck() {
            if (!parent.database.writableDatabase.inTransaction()) {
                throw IllegalStateException("fresh_ordinary_lock_required")
            }
            // checkAccess compares the device identity's id, while the next test compares the
            // identity stored in the database. Both must equal the request's owner.
            parent.checkAccess(request.owner())
            if (socialValue(parent.database, "identity") != request.owner()) {
                throw IllegalStateException("fresh_account_changed")
            }
            if (!journal.contentEquals(parent.store.read()) || parent.controller.pending() != null) {
                throw IllegalStateException("fresh_account_changed")
            }
            request.requireCore(terminal.core)
            val core = JSONObject(terminal.core.normalizedJson())
            // Both the core's server and the request's origin must equal the configured origin.
            if (core.getString("server") != parent.configuredOrigin ||
                request.origin() != parent.configuredOrigin
            ) {
                throw IllegalStateException("fresh_origin_changed")
            }
            val current = parent.controller.current() ?: throw IllegalStateException("fresh_own_roster_missing")
            if (current.body.accountId != request.owner() || current.body.server != parent.configuredOrigin) {
                throw IllegalStateException("fresh_abort_owner_changed")
            }
            val members = core.getJSONArray("members").let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }
            }
            // Exactly one member must carry the owner as both its id and its accountId. Zero or
            // several matches make single throw.
            val owner = members.single {
                it.getString("id") == request.owner() && it.getString("accountId") == request.owner()
            }
            val device = current.body.devices.single { it.id == request.owner() }
            // The owner must be a non-expiring primary device in both the core and the live
            // roster, with the same key in each.
            if (owner.getString("kind") != "primary" || !owner.isNull("expiresAt") ||
                device.kind != "primary" || device.expiresAt != null ||
                device.key != owner.getString("key")
            ) {
                throw IllegalStateException("fresh_abort_owner_changed")
            }
            val targetAccounts = core.getJSONObject("target").getJSONArray("accounts").let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }
            }
            val account = targetAccounts.single { it.getString("id") == request.owner() }
            // Catches a roster rollback. If the pinned account is at generation 7 with digest X, a
            // live generation 6 throws, and a live generation 7 with a digest other than X throws.
            // Generation 8 passes whatever its digest.
            if (current.body.generation < account.getLong("generation") ||
                (current.body.generation == account.getLong("generation") &&
                    current.body.digest != account.getString("digest"))
            ) {
                throw IllegalStateException("fresh_abort_roster_rollback")
            }
            // Rejects a clock that runs behind the abort's creation time.
            if (System.currentTimeMillis() < core.getLong("createdAt")) {
                throw IllegalStateException("fresh_abort_clock_changed")
            }
            // The journal is compared a second time after all other checks, so a write made while
            // they ran is still caught.
            if (!journal.contentEquals(parent.store.read())) {
                throw IllegalStateException("fresh_account_changed")
            }
        }

        companion object {
            fun capture(
                request: FreshAbortRequest,
                terminal: FreshAbortEnvelope,
                journal: ByteArray,
                parent: BrowserFreshCurrentAuthority,
            ): AbortCurrent = AbortCurrent(request, terminal, journal, parent)
        }
    }

    internal fun <T> withAbort(
        request: FreshAbortRequest,
        terminal: FreshAbortEnvelope,
        operation: (AbortCurrent) -> T,
    ): T {
        // Guards the transaction with the request's owner rather than the controller's owner. The
        // journal is pinned from whatever the store holds on entry.
        val owner = request.owner()
        return withRetainedOwner(owner) {
            // Rechecked before the operation and again after it. A failure after the operation
            // throws away its result and leaves the transaction unmarked.
            AbortCurrent.capture(request, terminal, store.read(), this).also { it.recheck() }.let {
                val result = operation(it)
                it.recheck()
                result
            }
        }
    }

    private fun <T> withPins(
        untrustedCore: String,
        untrustedCapabilities: String,
        requireOpenProposal: Boolean,
        operation: (Current) -> T,
    ): T {
        // The untrusted core is canonicalized first, and it must name the configured origin before
        // any roster work starts.
        val core = FreshReadinessCanonical.freshCoreBinding(untrustedCore)
        val coreJson = JSONObject(core.normalizedJson())
        if (coreJson.getString("server") != configuredOrigin) throw IllegalStateException("fresh_origin_changed")
        val target = BrowserDeviceContext(coreJson.getJSONObject("target"))
        val capabilities = JSONArray(untrustedCapabilities)
        // The budget allows at most 409,600 UTF-8 bytes of capability text and between 1 and 100
        // entries. An empty array fails here.
        if (untrustedCapabilities.toByteArray(Charsets.UTF_8).size > 409_600 ||
            capabilities.length() !in 1..100
        ) {
            throw IllegalStateException("fresh_capability_budget")
        }
        // The owner is read once and used both for the transaction guard and for the access check,
        // so both test the same account.
        val owner = controller.owner
        return withRetainedOwner(owner) {
            checkAccess(owner)
            val snapshot = controller.snapshot()
            if (snapshot.pending != null) throw IllegalStateException("fresh_roster_pending")
            val journal = snapshot.document()
            val own = snapshot.current ?: throw IllegalStateException("fresh_own_roster_missing")
            // The snapshot's journal must equal what the store currently holds; otherwise the
            // rosters being compared may not be the ones on disk.
            if (!journal.contentEquals(store.read())) throw IllegalStateException("fresh_account_changed")
            encryption.withFreshCurrentRosters(
                target,
                own,
                coreJson.getLong("channelExpiresAt"),
            ) { heads, policy ->
                val now = System.currentTimeMillis()
                // Each account may appear in the roster heads only once.
                check(heads.map { it.accountId }.distinct().size == heads.size)
                // Flattens every device into a (roster, device) pair sorted by device id. The
                // core's members and the capabilities must follow this same order. For example,
                // devices "b" and "a" in one account and "c" in another give the order a, b, c.
                val live = heads.flatMap { roster -> roster.devices.map { roster to it } }
                    .sortedBy { (_, device) -> device.id }
                // The number of live devices must equal both the policy's member count and the
                // number of capability entries.
                if (live.size != policy.members.size || live.size != capabilities.length()) {
                    throw IllegalStateException("fresh_members_changed")
                }
                val oldMembers = coreJson.getJSONArray("members")
                check(oldMembers.length() == live.size)
                val liveMembers = JSONArray()
                val authenticated = JSONArray()
                live.forEachIndexed { index, (roster, device) ->
                    device.expiresAt?.let { if (it <= now) throw IllegalStateException("fresh_member_expired") }
                    val old = oldMembers.getJSONObject(index)
                    // A null expiresAt in the core is treated as Kotlin null, so it matches only a
                    // live device that also has no expiry.
                    val sameMember = old.getString("accountId") == roster.accountId &&
                        old.getString("id") == device.id &&
                        old.getString("key") == device.key &&
                        old.getString("kind") == device.kind &&
                        (if (old.isNull("expiresAt")) null else old.getLong("expiresAt")) == device.expiresAt
                    if (!sameMember) throw IllegalStateException("fresh_members_changed")
                    // The member list is rebuilt purely from live data; it is later placed into
                    // the core to test for exact equality.
                    liveMembers.put(
                        JSONObject()
                            .put("accountId", roster.accountId)
                            .put("id", device.id)
                            .put("key", device.key)
                            .put("kind", device.kind)
                            .put("expiresAt", device.expiresAt ?: JSONObject.NULL),
                    )
                    val envelope = capabilities.getJSONObject(index)
                    BrowserDeviceRoster.exact(envelope, "body", "signature")
                    val encoded = envelope.toString().toByteArray(Charsets.UTF_8)
                    // Each capability envelope may be at most 4096 bytes when encoded as UTF-8.
                    check(encoded.size <= 4096)
                    val capability = BrowserEpochCapability.parse(envelope.getJSONObject("body"))
                    capability.assertCurrent(roster, now)
                    // Capability i must belong to live device i, which forces the capabilities
                    // into the same sorted order.
                    if (capability.deviceId != device.id) throw IllegalStateException("fresh_capability_order")
                    val signature = BrowserDeviceRoster.key(
                        BrowserDeviceRoster.string(envelope, "signature"),
                        64,
                    )
                    // The signature is checked with the live device's key, not the key named in
                    // the untrusted core.
                    store.verifyEpochCapability(
                        journal,
                        capability.binding(),
                        Base64.getUrlDecoder().decode(device.key),
                        Base64.getUrlDecoder().decode(signature),
                    )
                    // Each authenticated entry adds the capability digest and leaf digest. The
                    // bundle digest recomputed from these entries must equal the core's
                    // capabilityBundleDigest.
                    authenticated.put(
                        JSONObject()
                            .put("body", envelope.getJSONObject("body"))
                            .put("signature", signature)
                            .put("digest", capability.digest)
                            .put("leafDigest", capabilityLeafDigest(capability)),
                    )
                }
                val bundle = FreshReadinessCanonical.freshCapabilityBundleBinding(
                    authenticated.toString(),
                )
                if (bundle.digest != coreJson.getString("capabilityBundleDigest")) {
                    throw IllegalStateException("fresh_capability_bundle_changed")
                }
                // The core is rebuilt with the live target and members. Its digest and canonical
                // bytes must match the untrusted core exactly, so any change in a field rejects
                // it.
                val liveCore = FreshReadinessCanonical.freshCoreBinding(
                    JSONObject(core.normalizedJson())
                        .put("target", target.json())
                        .put("members", liveMembers)
                        .toString(),
                )
                if (liveCore.digest != core.digest ||
                    !liveCore.canonical().contentEquals(core.canonical())
                ) {
                    throw IllegalStateException("fresh_members_changed")
                }
                // The policy returned with the live rosters must be bound to the same target
                // digest as the core.
                if (policy.digest != target.digest) {
                    throw IllegalStateException("fresh_frame_binding_changed")
                }
                val memberBinding = JSONObject(liveCore.normalizedJson()).getString("memberBinding")
                val current = Current.capture(
                    liveCore,
                    capabilities,
                    journal,
                    policy,
                    memberBinding,
                    owner,
                    this,
                    requireOpenProposal,
                )
                // Rechecked before the operation and again after it returns, so drift during the
                // operation throws instead of returning a result.
                current.recheck()
                operation(current).also { current.recheck() }
            }
        }
    }

    /**
     * Builds preparation metadata from live rosters for a conversation that has no core yet. Group
     * and non-group conversations obtain their proposal through different calls.
     */
    internal fun <T> withPreparation(
        conversation: String,
        operation: (PreparationMetadata) -> T,
    ): T {
        return withRetainedOwner(controller.owner) {
            val owner = controller.owner
            // Rejects a conversation id that BrowserDeviceRoster.uuid does not accept before any
            // roster is read.
            BrowserDeviceRoster.uuid(conversation)
            checkAccess(owner)
            val snapshot = controller.snapshot()
            val own = snapshot.current ?: throw IllegalStateException("fresh_own_roster_missing")
            val journal = snapshot.document()
            if (snapshot.pending != null || !journal.contentEquals(store.read())) {
                throw IllegalStateException("fresh_account_changed")
            }
            // The owner must hold exactly one primary device entry in its own roster. That entry
            // must not expire, and the roster must belong to the owner on the configured origin.
            val primary = own.body.devices.single { it.id == owner && it.kind == "primary" }
            check(
                primary.expiresAt == null && own.body.accountId == owner &&
                    own.body.server == configuredOrigin,
            )
            val proposal = if (encryption.isBrowserGroup(conversation)) {
                encryption.browserGroupProposal(conversation, configuredOrigin, own)
            } else {
                encryption.browserContextProposal(conversation, configuredOrigin, own.body)
            }
            // The rosters are requested with a bound of 60,000 ms past the current time.
            encryption.withFreshCurrentRosters(
                proposal,
                own,
                System.currentTimeMillis() + 60_000,
            ) { heads, policy ->
                val now = System.currentTimeMillis()
                val live = heads.flatMap { roster -> roster.devices.map { roster to it } }
                    .sortedBy { (_, device) -> device.id }
                // Between 1 and 100 live devices are allowed, and the count must match the
                // policy's members.
                if (live.isEmpty() || live.size > 100 ||
                    live.size != policy.members.size
                ) {
                    throw IllegalStateException("fresh_members_changed")
                }
                // Account ids, root keys, device ids and device keys must each be unique across
                // the live set.
                check(
                    heads.map { it.accountId }.distinct().size == heads.size &&
                        heads.map { it.rootKey }.distinct().size == heads.size &&
                        live.map { it.second.id }.distinct().size == live.size &&
                        live.map { it.second.key }.distinct().size == live.size,
                )
                val members = JSONArray()
                live.forEach { (roster, device) ->
                    device.expiresAt?.let { if (it <= now) throw IllegalStateException("fresh_member_expired") }
                    // No device key may equal any account's root key, and every roster must be on
                    // the configured origin.
                    check(roster.server == configuredOrigin && heads.none { it.rootKey == device.key })
                    members.put(
                        JSONObject()
                            .put("accountId", roster.accountId)
                            .put("id", device.id)
                            .put("key", device.key)
                            .put("kind", device.kind)
                            .put("expiresAt", device.expiresAt ?: JSONObject.NULL),
                    )
                }
                // contextId is removed from the proposal before the relationship value is derived.
                val context = proposal.json().also { it.remove("contextId") }
                // The declared expiry is the earliest device expiry. Devices expiring at 5000 and
                // 3000 give 3000; if no device expires, the fixed fallback value is used.
                val declaredExp = live.mapNotNull { (_, device) -> device.expiresAt }.minOrNull()
                    ?: 9_007_199_254_740_990L
                val metadata = FreshInitialPreparation.Authority(
                    FreshInitialPreparation.relationship(context.toString()),
                    members.toString(),
                    BrowserDeviceRoster.hash(journal),
                    access.epoch,
                    declaredExp,
                )
                // The metadata is checked, along with access and the journal, just before the
                // operation runs, and checked again with the clock read after it returns.
                metadata.check(now)
                checkAccess(owner)
                if (!journal.contentEquals(store.read())) {
                    throw IllegalStateException("fresh_account_changed")
                }
                operation(PreparationMetadata.captured(metadata, journal)).also {
                    metadata.check(System.currentTimeMillis())
                    checkAccess(owner)
                    if (!journal.contentEquals(store.read()) || controller.pending() != null) {
                        throw IllegalStateException("fresh_account_changed")
                    }
                }
            }
        }
    }

    /**
     * Pairs the preparation metadata with a private copy of the journal it was derived from.
     */
    internal class PreparationMetadata private constructor(
        val metadata: FreshInitialPreparation.Authority,
        journal: ByteArray,
    ) {
        private val journalBytes = journal.copyOf()

        fun journal(): ByteArray = journalBytes.copyOf()

        companion object {
            fun captured(value: FreshInitialPreparation.Authority, journal: ByteArray) =
                PreparationMetadata(value, journal)
        }
    }

    /**
     * Fails unless the device identity is the owner, the access lease is still current, and the
     * controller points at the configured origin.
     */
    private fun checkAccess(owner: String) {
        if (identity.id != owner || !access.isCurrent()) {
            throw IllegalStateException("fresh_account_access_changed")
        }
        if (controller.server != configuredOrigin) {
            throw IllegalStateException("fresh_origin_changed")
        }
    }

    /** Hashes the capability's fields encoded as a canonical JSON array. */
    private fun capabilityLeafDigest(capability: BrowserEpochCapability): String {
        // Every field except expiresAt is quoted with BrowserLinkQr.quote; expiresAt is written as
        // a bare number or the literal null.
        val fields = listOf(
            BrowserLinkQr.quote("shumim-epoch-capability-leaf-v1"),
            BrowserLinkQr.quote(capability.server),
            BrowserLinkQr.quote(capability.accountId),
            BrowserLinkQr.quote(capability.rootKey),
            BrowserLinkQr.quote(capability.deviceId),
            BrowserLinkQr.quote(capability.identityKey),
            BrowserLinkQr.quote(capability.kind),
            capability.expiresAt?.toString() ?: "null",
        )
        // Joined as a JSON array, for example [...,1700] when expiresAt is 1700, and that UTF-8
        // text is hashed.
        val encoded = fields.joinToString(",", "[", "]")
            .toByteArray(Charsets.UTF_8)
        return BrowserDeviceRoster.hash(encoded)
    }

    /**
     * Opens a writable transaction and requires the stored identity to equal the owner both before
     * and after the operation. The transaction is marked successful only when both tests pass. An
     * exception from any step skips that mark, and the finally block still ends the transaction.
     */
    private fun <T> withRetainedOwner(owner: String, operation: () -> T): T {
        val writable = database.writableDatabase
        writable.beginTransaction()
        return try {
            if (socialValue(database, "identity") != owner) throw IllegalStateException("fresh_account_changed")
            operation().also { if (socialValue(database, "identity") != owner) throw IllegalStateException("fresh_account_changed") }
                .also { writable.setTransactionSuccessful() }
        } finally {
            writable.endTransaction()
        }
    }
}
