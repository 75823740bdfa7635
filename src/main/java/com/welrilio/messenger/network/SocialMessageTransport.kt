/*
 * Sends and receives chat traffic through a server social protocol when the database marks it
 * enabled, and otherwise hands the work to the wrapped HTTP transport. prepareSync runs first in a
 * sync round. It reads server capabilities into stored flags, replays queued social operations,
 * saves a fresh snapshot, and clears the per-round protection caches that prepareOutbox fills.
 * Conversation lookups, sending and syncing all read that saved snapshot, then choose
 * linked-device sync, group encryption, direct encryption or plaintext. Every server call goes
 * through request, which checks the device identity before and after the call. The top-level
 * functions build participant lists from the snapshot, the stored member lists and the group
 * events.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.applyGroupHistoryDeletion
import com.welrilio.messenger.data.browserMembershipValue
import com.welrilio.messenger.data.eventCursor
import com.welrilio.messenger.data.finishSocialOperation
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.data.optionalString
import com.welrilio.messenger.data.putBrowserMembershipValue
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.saveSocialEvents
import com.welrilio.messenger.data.saveSocialSnapshot
import com.welrilio.messenger.data.socialEnabled
import com.welrilio.messenger.data.socialOperations
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.data.time
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoTransfers
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.mlslab.GroupMembershipAction
import com.welrilio.messenger.nearby.NearbyInternetSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import com.welrilio.messenger.data.SocialSnapshot
import com.welrilio.messenger.data.groupEvents
import com.welrilio.messenger.data.participant
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.CancellationException

/**
 * currentDeviceId defaults to returning the constructor deviceId, so the identity check in request
 * only fails when the caller passes a lambda whose value can change.
 */
class SocialMessageTransport(
    private val legacy: HttpMessageTransport,
    internal val database: MessageDatabase,
    private val deviceId: String,
    private val serverUrl: String = "",
    private val currentDeviceId: () -> String = { deviceId }
) : MessageTransport, CheckpointedMediaTransport, CheckpointedConversationTransport, EstablishedInboxTransport {
    // Handing ::request to the encryption helpers makes their server calls pass the same identity
    // check as this class's own calls.
    val encryption = DirectEncryption(
        database, serverUrl, deviceId, ::request
    )
    val groupEncryption = GroupEncryption(
        database, serverUrl, deviceId, ::request
    )
    // Photo transfers get the legacy transport and the identity lambda directly, not ::request.
    internal val photos = PhotoTransfers(database, legacy, deviceId, serverUrl, currentDeviceId)
    // Conversation ids whose protection setup succeeded, or was allowed to continue, in the
    // current round. prepareOutbox returns at once for these, and prepareSync clears the set.
    private val preparedProtection = mutableSetOf<String>()
    // Holds the wrapped failure from prepareOutbox per conversation, so later messages in the same
    // round get the same error without another setup attempt. prepareSync clears it.
    private val failedProtection = mutableMapOf<String, TransportException>()
    // Stays null until a BrowserLinkClient is attached. Every use is null-safe, so without one the
    // linked-device paths report false or no receipt.
    internal var browserSync: BrowserChatSync? = null
    internal var nearbyInternet: NearbyInternetSync? = null

    // The membership callback runs executeBrowserMembership against the same client whenever the
    // linked-device sync hands over a membership request.
    internal fun attachBrowserMessages(client: BrowserLinkClient) {
        browserSync = BrowserChatSync(
            database, deviceId, encryption, client, groupEncryption
        ) { id, command, target ->
            executeBrowserMembership(client, id, command, target)
        }
    }

    // With a disabled config nothing is attached, and any earlier browserSync stays in place.
    internal fun attachBrowserMessages(context: Context, config: NetworkConfig) {
        if (!config.isEnabled) return
        attachBrowserMessages(
            BrowserLinkClient(
                context, config, deviceId, "https://web.messenger.example",
                DeviceIdentity(context), DeviceCredentialStore(context)
            )
        )
    }

    // The nearby sync shares the direct encryption and the identity-checked request function.
    fun attachNearbyInternet(context: Context) {
        nearbyInternet = NearbyInternetSync.create(
            context, database, encryption, deviceId, serverUrl, ::request
        )
    }

    // The nearby mailbox and the linked-device sync (grant requests, notes, rosters).
    override suspend fun syncSupplemental(
        checkpoint: suspend () -> Unit
    ): Boolean = withContext(Dispatchers.IO) { SyncSupplementalAction(this@SocialMessageTransport, checkpoint).run() }

    // Returns false when no linked-device sync is attached. Authentication and revocation errors
    // pass through unchanged. Any other failure is recorded and rethrown as a retryable, blocked
    // browser_inbox_incomplete error.
    override suspend fun receiveSupplemental(urgent: Boolean): Boolean = withContext(Dispatchers.IO) {
        try {
            browserSync?.receive(urgent) ?: false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (
                error is TransportException &&
                (error.authenticationRequired || error.errorCode == "device_revoked")
            ) throw error
            SyncDiagnostics.record(database.applicationContext, "browser-inbox", error)
            throw TransportException(
                "Device inbox incomplete", retryable = true,
                errorCode = "browser_inbox_incomplete", cause = error,
                blocked = true
            )
        }
    }

    // Carries out a group membership request from a linked device. It refreshes the snapshot, then
    // works inside the client's membership authority. There it checks the stored pending job,
    // builds and stores an authorized command if none exists yet, and posts it as a social
    // operation. The snapshot is refreshed again at the end so the change shows locally.
    private suspend fun executeBrowserMembership(
        client: BrowserLinkClient, id: String,
        expected: JSONObject, category: String
    ) {
        refreshSnapshot()
        client.withMembershipAuthority(category) { transport, currentAccess ->
        val pendingKey = "group-membership-request:$category"
        // A missing pending record makes checkNotNull throw, which aborts the whole call.
        var pending = database.forSocialIdentity(deviceId) {
            checkNotNull(database.browserMembershipValue(deviceId, pendingKey))
        }
        // The stored job must be the one this call was started for: the same id, and a body that
        // parses to the same string form as the expected action.
        if (
            pending.getString("id") != id ||
            GroupMembershipAction.parse(pending.getString("body"))?.toString() !=
            expected.toString()
        ) error("Check failed.")
        // If an earlier attempt already stored a command, the checks below are skipped and that
        // same command is posted again.
        var command = pending.optJSONObject("command")
        if (command == null) {
            val conversation = expected.getString("conversation")
            // Reads the live conversation list through the authority's transport, not through
            // request, and rejects when the group is not among this device's conversations.
            fun currentGroup(): JSONObject {
                val conversations = JSONObject(
                    transport("GET", "/v2/conversations", null)
                ).getJSONArray("conversations")
                return conversations.objects().firstOrNull {
                    it.getString("conversationId") == conversation &&
                        it.getString("kind") == "group"
                } ?: reject("group_membership_required")
            }
            val group = currentGroup()
            // Having no role in the group is treated the same as not being a member.
            val role = group.optionalString("role")
                ?: reject("group_membership_required")
            if (group.getBoolean("closed")) reject("group_closed")
            // The request was made against one group revision. If the server now reports another,
            // for example expected 7 and current 8, it is refused as group_changed.
            if (group.getLong("revision") != expected.getLong("revision")) {
                reject("group_changed")
            }
            val action = expected.getString("action")
            // A leave always targets this device, whatever target the request named.
            val target = if (action == "leave") deviceId
            else expected.getString("target")
            // An owner cannot simply leave, and only owners and admins may add or remove others.
            // Removing oneself must go through leave.
            if (action == "leave" && role == "owner") {
                reject("transfer_ownership_or_close_required")
            }
            if (action != "leave" && role !in setOf("owner", "admin")) {
                reject("group_admin_required")
            }
            if (action != "leave" && target == deviceId) {
                reject("use_leave_for_self")
            }
            val members = JSONObject(
                transport("GET", "/v2/groups/$conversation/members", null)
            ).getJSONArray("members")
            val targetMember = members.objects().firstOrNull {
                it.getString("deviceId") == target
            }
            // For removal, the target must be a current member who is not the owner. An admin
            // cannot remove another admin, so that case needs the owner.
            if (action == "remove") {
                // reject returns Nothing, so targetMember is known to be non-null after this line.
                if (targetMember == null) reject("group_member_not_found")
                if (targetMember.getString("role") == "owner") {
                    reject("use_ownership_transfer")
                }
                if (role == "admin" && targetMember.getString("role") == "admin") {
                    reject("group_owner_required")
                }
            }
            // For an add, the target must not already be a member, and must be an active contact
            // whose status is accepted.
            if (action == "add") {
                if (targetMember != null) reject("group_changed")
                val contacts = JSONObject(
                    transport("GET", "/v2/contacts", null)
                ).getJSONArray("contacts")
                if (
                    contacts.objects().none {
                        it.getString("deviceId") == target &&
                            it.optBoolean("active") &&
                            it.getString("status") == "accepted"
                    }
                ) reject("contact_not_accepted")
            }
            // Group encryption state is refreshed before the command is authorized.
            groupEncryption.refresh(conversation)
            command = JSONObject().put("kind", "group")
                .put("conversationId", conversation)
                .put("revision", expected.getLong("revision"))
                .put("action", action)
                .apply {
                    // Leave commands carry no targetDeviceId.
                    if (action != "leave") put("targetDeviceId", target)
                }
                .let { groupEncryption.authorizeOperation(id, it, true) }
            // The record is read again before the command is saved. If the job id changed or a
            // status was set meanwhile, the call fails instead of overwriting the newer state.
            database.forSocialIdentity(deviceId) {
                val current = checkNotNull(database.browserMembershipValue(deviceId, pendingKey))
                if (
                    current.getString("id") != id ||
                    !current.isNull("status")
                ) error("group_membership_job_changed")
                database.putBrowserMembershipValue(
                    deviceId, pendingKey, current.put("command", command)
                )
            }
        }
        // currentAccess is invoked right before the post, after any new command has been built and
        // stored.
        currentAccess()
        transport(
            "POST", "/v2/social/operations",
            JSONObject().put("operationId", id).put("command", command).toString()
        )
        }
        refreshSnapshot()
    }

    // Builds a non-retryable error whose message and errorCode are both the given code.
    private fun reject(code: String): Nothing =
        throw TransportException(code, retryable = false, errorCode = code)

    // Pulls messages only for a visible direct conversation whose direct encryption is required
    // and ready. It returns null when social mode is off, the conversation is unknown, or any of
    // those conditions fails.
    override suspend fun receiveEstablished(
        conversationId: String,
        after: Long
    ): SyncPage? = withContext(Dispatchers.IO) {
        if (!database.socialEnabled()) return@withContext null
        val conversation = database.socialSnapshot()?.conversations
            ?.firstOrNull { it.conversationId == conversationId }
            ?: return@withContext null
        if (
            conversation.isGroup || conversation.isSelf ||
            conversation.hidden || !encryption.required(conversationId) ||
            !encryption.status(conversationId).ready
        ) return@withContext null
        sync(conversationId, after)
    }

    // Returns false when social mode is off, the conversation is missing or hidden, or no
    // linked-device sync is attached.
    override suspend fun receiveEstablishedDevices(conversationId: String): Boolean =
        withContext(Dispatchers.IO) {
            if (!database.socialEnabled()) return@withContext false
            val conversation = database.socialSnapshot()?.conversations
                ?.firstOrNull { it.conversationId == conversationId }
                ?: return@withContext false
            if (conversation.hidden) return@withContext false
            browserSync?.receiveKnown(conversationId) ?: false
        }

    // Same as the checkpointed variant, with a checkpoint that does nothing.
    override suspend fun receiveMedia(
        conversationId: String
    ): Boolean = receiveMediaWithCheckpoints(conversationId) {}

    // Linked-device photos are received first. Their failure, unless it is an authentication or
    // revocation error, is held back until the photo transfers have also run. The result is true
    // when either source received something.
    override suspend fun receiveMediaWithCheckpoints(
        conversationId: String,
        checkpoint: suspend () -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        var browser = false
        var browserError: Exception? = null
        try {
            browser = browserSync?.receivePhotos(conversationId) ?: false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A browser failure is rethrown only after the photo transfers
            // have been received.
            if (
                error is TransportException &&
                (error.authenticationRequired || error.errorCode == "device_revoked")
            ) throw error
            browserError = error
        }
        checkpoint()
        val nearby = photos.receive(conversationId, checkpoint)
        browserError?.let { throw it }
        browser || nearby
    }

    // The cursor is URL-encoded into the query, and the server's new cursor is returned for the
    // next call.
    suspend fun awaitChanges(cursor: String): String = withContext(Dispatchers.IO) {
        get("/v2/changes?cursor=${URLEncoder.encode(cursor, "UTF-8")}")
            .getString("cursor")
    }

    // Starts a sync round and returns true when queued operations are being held back for a later
    // round. The steps run in order: clear the per-round caches, store capability flags, check the
    // protocol, mark social mode enabled, replay operations, refresh the snapshot, and publish
    // progress.
    override suspend fun prepareSync(): Boolean = withContext(Dispatchers.IO) {
        preparedProtection.clear()
        failedProtection.clear()
        // A 404 from the capabilities endpoint counts as protocol 0, but only while social mode is
        // still off. Any other failure, or a 404 once the mode is on, is rethrown.
        val protocol = try {
            val capabilities = get("/v1/capabilities")
            database.forSocialIdentity(deviceId) {
                database.putSocialValue("e2ee-supported", if (capabilities.optInt("directEncryption") == 1) "1" else "0")
            }
            database.putSocialValue("deletes-supported", if (capabilities.optInt("messageDeletes") == 1) "1" else "0")
            database.putSocialValue("edits-supported", if (capabilities.optInt("messageEdits") == 1) "1" else "0")
            database.putSocialValue("call-restarts-supported", if (capabilities.optInt("callRestarts") == 1) "1" else "0")
            // Calls are marked supported only when audioCalls equals 2. A server reporting 1
            // stores "0".
            database.putSocialValue("calls-supported", if (capabilities.optInt("audioCalls") == 2) "1" else "0")
            database.putSocialValue(
                "group-e2ee-supported",
                if (capabilities.optInt("groupEncryption") == 1) "1" else "0"
            )
            database.putSocialValue(
                "group-transitions-supported",
                if (capabilities.optInt("groupEncryptionTransitions") == 1) "1" else "0"
            )
            database.putSocialValue(
                "media-supported",
                if (capabilities.optInt("encryptedMedia") == 1) "1" else "0"
            )
            database.forSocialIdentity(deviceId) {
                database.putSocialValue(
                    "shum-number-supported",
                    if (capabilities.optInt("shumNumber") == 1) "1" else "0"
                )
            }
            database.forSocialIdentity(deviceId) {
                database.putSocialValue(
                    "nearby-relay-supported",
                    if (capabilities.optInt("nearbyRelay") == 1) "1" else "0"
                )
                // This flag stores "2", not "1", when the server reports version 2, and "0" for
                // any other value.
                database.putSocialValue(
                    "nearby-sealed-mailbox-supported",
                    if (capabilities.optInt("nearbySealedMailbox") == 2) "2" else "0"
                )
            }
            capabilities.getInt("socialProtocol")
        } catch (error: TransportException) {
            if (error.httpStatus != 404 || database.socialEnabled()) throw error
            0
        }
        // Any protocol other than 1 ends the round. If social mode was already on, the change is
        // fatal as protocol_changed; otherwise the method reports no held work.
        if (protocol != 1) {
            if (database.socialEnabled()) {
                throw TransportException(
                    "Social protocol unavailable", retryable = false, errorCode = "protocol_changed"
                )
            }
            return@withContext false
        }
        database.forSocialIdentity(deviceId) { database.putSocialValue("enabled", "1") }
        var hold = false
        // Conversation ids of group operations completed earlier in this pass. A later add
        // operation for one of them is deferred rather than sent in the same pass.
        val createdGroups = mutableSetOf<String>()
        // Only operations without a recorded error are replayed, in the order socialOperations
        // returns them.
        for (operation in database.socialOperations().filter { it.error == null }) {
            val command = JSONObject(operation.command)
            // For example, if a group operation for g1 completes and an add for g1 follows, the
            // add is deferred and hold becomes true.
            if (
                command.optString("kind") == "group" &&
                command.optString("action") == "add" &&
                createdGroups.contains(command.optString("conversationId"))
            ) {
                groupEncryption.deferAddition(operation.id, command)
                hold = true
                continue
            }
            try {
                // Transport errors go to the outer handler. Any other local failure records
                // diagnostics and marks the operation operation_local_failed, so the queue moves
                // on.
                val authorized = try {
                    groupEncryption.authorizeOperation(
                        operation.id, command
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: TransportException) {
                    throw error
                } catch (error: Exception) {
                    SyncDiagnostics.record(database.applicationContext, "social-operation", error)
                    database.forSocialIdentity(deviceId) {
                        database.finishSocialOperation(operation.id, "operation_local_failed")
                    }
                    continue
                }
                // A non-null result means the authorized command is a Shum Number operation with
                // its own method, path and body. Such an operation needs the shum-number-supported
                // flag.
                val numberOperation = shumNumberOperationRequest(
                    operation.id, authorized
                )
                if (
                    numberOperation != null &&
                    database.socialValue("shum-number-supported") != "1"
                ) {
                    throw TransportException(
                        "Shum Number unavailable",
                        retryable = false,
                        errorCode = "shum_number_not_enabled"
                    )
                }
                // Ordinary operations are posted to the social operations endpoint under their
                // operation id. Number operations use the request that shumNumberOperationRequest
                // returned.
                val completion = if (numberOperation == null) {
                    val body = JSONObject()
                        .put("operationId", operation.id)
                        .put("command", authorized)
                    JSONObject(
                        request(
                            "POST", "/v2/social/operations", body.toString()
                        )
                    )
                } else JSONObject(
                    request(
                        numberOperation.method,
                        numberOperation.path,
                        numberOperation.body.toString()
                    )
                )
                database.forSocialIdentity(deviceId) {
                    // For number-privacy, the stored own-number JSON takes the discoverable value
                    // from the completion. If no own number is stored, nothing is written.
                    if (authorized.optString("kind") == "number-privacy") {
                        database.socialValue("shum-number-own")
                            ?.let { JSONObject(it) }
                            ?.put(
                                "discoverable",
                                completion.getBoolean("discoverable")
                            )
                            ?.toString()
                            ?.let {
                                database.putSocialValue(
                                    "shum-number-own", it
                                )
                            }
                    }
                    // For delete, history through deletedThrough is removed locally. The stored
                    // snapshot entry is marked hidden and unable to send, and its lastMessage is
                    // dropped.
                    if (authorized.optString("kind") == "delete") {
                        val id = authorized.getString("conversationId")
                        val deleted = completion.getLong("deletedThrough")
                        database.applyGroupHistoryDeletion(id, deleted)
                        database.socialValue("snapshot")
                            ?.let(::JSONObject)
                            ?.also { snapshot ->
                                snapshot.getJSONArray("conversations")
                                    .objects()
                                    .firstOrNull {
                                        it.getString("conversationId") == id
                                    }
                                    ?.put("hidden", true)
                                    ?.put("canSend", false)
                                    ?.put("deletedThrough", deleted)
                                    ?.remove("lastMessage")
                                database.saveSocialSnapshot(snapshot)
                            }
                    }
                    // Finishing the operation and notifying group encryption happen in the same
                    // identity scope as the local effects above.
                    database.finishSocialOperation(operation.id)
                    groupEncryption.operationFinished(operation.id)
                }
                if (authorized.optString("kind") == "group") {
                    createdGroups += authorized.getString("conversationId")
                }
            } catch (error: TransportException) {
                // Authentication and revocation errors abort the whole replay.
                if (
                    error.authenticationRequired ||
                    error.errorCode == "device_revoked"
                ) throw error
                // A pending membership, or a conflict that group encryption will retry, holds the
                // operation and moves on. Another retryable error holds it and stops the loop, so
                // later operations keep their order. Any other error marks the operation failed
                // with its code, or operation_failed.
                if (
                    error.errorCode == "group_membership_pending" ||
                    groupEncryption.retryAdditionAfterConflict(operation.id, command, error)
                ) {
                    hold = true
                } else if (error.retryable) {
                    hold = true
                    break
                } else database.forSocialIdentity(deviceId) {
                    database.finishSocialOperation(
                        operation.id,
                        error.errorCode ?: "operation_failed"
                    )
                }
            }
        }
        // The snapshot is refreshed even when work is held, so that completed operations show.
        refreshSnapshot()
        SyncProgress.publish()
        hold
    }

    // Sets up message protection for one conversation, at most once per round: successes are
    // remembered, and failures are cached and rethrown. It does nothing while social mode is off.
    override suspend fun prepareOutbox(conversationId: String): Unit = withContext(Dispatchers.IO) {
        if (!database.socialEnabled() || conversationId in preparedProtection) return@withContext
        failedProtection[conversationId]?.let { throw it }
        val conversation = conversation(conversationId)
        // Notes only need direct encryption to be ready. A failed check throws outside the try, so
        // it is not cached in failedProtection.
        if (conversation.isSelf) {
            check(encryption.status(conversationId).ready)
            preparedProtection.add(conversationId)
            return@withContext
        }
        try {
            if (conversation.isGroup) {
                // Group protection is set up when the server supports it or the group already
                // requires it. The member list is re-fetched only while this device can send.
                val groupSupported = database.socialValue("group-e2ee-supported") == "1"
                if (groupSupported || groupEncryption.required(conversationId)) {
                    if (conversation.canSend) {
                        val members = get("/v2/groups/$conversationId/members")
                            .getJSONArray("members").toString()
                        database.forSocialIdentity(deviceId) {
                            database.putSocialValue("members:$conversationId", members)
                        }
                    }
                    groupEncryption.refresh(conversationId)
                }
            } else {
                // Once direct encryption is used, the conversation is marked as requiring it.
                // After that, checkLegacyAllowed and conversation refuse the unprotected paths.
                val directSupported = database.socialValue("e2ee-supported") == "1"
                if (directSupported || encryption.required(conversationId)) {
                    if (!encryption.required(conversationId)) database.forSocialIdentity(deviceId) {
                        database.putSocialValue("e2ee-required:$conversationId", "1")
                    }
                    encryption.refresh(conversationId)
                }
            }
            preparedProtection.add(conversationId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (
                error is TransportException &&
                (error.authenticationRequired || error.errorCode == "device_revoked")
            ) throw error
            // The setup error is recorded on the group or direct encryption state before deciding
            // whether to fail.
            if (conversation.isGroup) groupEncryption.recordError(conversationId, error)
            else encryption.recordError(conversationId, error)
            // A group may still proceed when its setup is pending, or when a retryable error
            // occurs but group encryption says delivery can continue. In that case it is treated
            // as prepared for this round.
            if (
                conversation.isGroup &&
                (
                    (
                        error is TransportException &&
                            error.errorCode == "group_setup_pending"
                    ) || (
                        error is TransportException &&
                            error.retryable &&
                            groupEncryption.canContinueDelivery(conversationId)
                        )
                )
            ) {
                preparedProtection.add(conversationId)
                return@withContext
            }
            // blocked is false only for a retryable TransportException that was not already
            // blocked. For example, a retryable, unblocked error stays retryable and unblocked,
            // while a plain exception becomes non-retryable and blocked.
            val transportError = TransportException(
                uiText(
                    R.string.copy_c2b7ee1d3390,
                    "Не удалось подготовить защиту чата"
                ),
                retryable = error is TransportException && error.retryable,
                blocked = error !is TransportException || !error.retryable || error.blocked,
                errorCode = (error as? TransportException)?.errorCode,
                cause = error,
                httpStatus = (error as? TransportException)?.httpStatus,
                retryAfterMillis = (error as? TransportException)?.retryAfterMillis,
                retryAfterEnforced = (error as? TransportException)?.retryAfterEnforced ?: false
            )
            failedProtection[conversationId] = transportError
            throw transportError
        }
    }

    // Returns false while social mode is off. Otherwise it prepares protection, then returns what
    // the matching encryption reports from setupNeedsRetry.
    override suspend fun prepareConversation(conversationId: String): Boolean =
        withContext(Dispatchers.IO) {
            if (!database.socialEnabled()) return@withContext false
            prepareOutbox(conversationId)
            if (!conversation(conversationId).isGroup) {
                encryption.setupNeedsRetry(conversationId)
            } else {
                groupEncryption.setupNeedsRetry(conversationId)
            }
        }

    // Downloads group events at up to 100 per page and at most 20 pages, storing each page
    // together with its next cursor. It returns true when the 20-page limit ended the loop. With
    // exactly 20 full pages it returns true even if nothing is left.
    override suspend fun syncConversationMetadata(
        conversationId: String,
        checkpoint: suspend () -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        if (!database.socialEnabled()) return@withContext false
        val conversation = conversation(conversationId)
        if (!conversation.isGroup) return@withContext false
        var page = 0
        var eventsLimited = false
        try {
            do {
                // The cursor is read back from the database on each page, because saveSocialEvents
                // stores the server's nextCursor.
                val cursor = database.eventCursor(conversation.conversationId)
                val response = get("/v2/groups/${conversation.conversationId}/events?after=$cursor&limit=100")
                val events = response.getJSONArray("events")
                database.forSocialIdentity(deviceId) {
                    database.saveSocialEvents(
                        conversation.conversationId,
                        events,
                        response.getLong("nextCursor")
                    )
                }
                if (events.length() > 0) SyncProgress.publish()
                page++
                checkpoint()
            } while (events.length() == 100 && page < 20)
            // eventsLimited stays false when a failure happens inside the loop.
            eventsLimited = page == 20
            // A member who cannot send gets a fresh member list. A non-member's list is cleared to
            // empty. A member who can send keeps the list prepareOutbox stored.
            if (conversation.role != null && !conversation.canSend) {
                val members = get("/v2/groups/${conversation.conversationId}/members").getJSONArray("members").toString()
                database.forSocialIdentity(deviceId) {
                    database.putSocialValue("members:${conversation.conversationId}", members)
                }
            } else if (conversation.role == null) {
                database.forSocialIdentity(deviceId) {
                    database.putSocialValue("members:${conversation.conversationId}", "[]")
                }
            }
        } catch (error: TransportException) {
            // Retryable, authentication and revocation errors propagate. Any other failure clears
            // the stored member list and still returns the limit flag.
            if (
                error.retryable || error.authenticationRequired ||
                error.errorCode == "device_revoked"
            ) throw error
            database.forSocialIdentity(deviceId) {
                database.putSocialValue("members:${conversation.conversationId}", "[]")
            }
        }
        eventsLimited
    }

    val shumNumbers = ShumNumberClient(::request)

    // Throws an authentication-required error when the current identity no longer matches the one
    // this transport was built for.
    private fun requestCheckIdentity() {
        if (currentDeviceId() != deviceId) {
            throw TransportException("Identity changed", retryable = false, authenticationRequired = true)
        }
    }

    // The identity is checked again after the call, so a response that arrives after an identity
    // switch is discarded by throwing instead of being used.
    internal fun request(method: String, path: String, body: String?): String {
        requestCheckIdentity()
        val response = legacy.request(method, path, body)
        requestCheckIdentity()
        return response
    }

    internal fun get(path: String): JSONObject = JSONObject(request("GET", path, null))

    // Records the duration of one delivery stage, also when it fails.
    private inline fun <T> timed(stage: String, block: () -> T): T {
        val started = DeliveryTiming.begin()
        // Elapsed time is also kept in local history for stages that capture locally. It is
        // converted to whole milliseconds, so 2,500,000 ns records 2.
        val localStarted = if (DeliveryTiming.capturesLocally(stage)) System.nanoTime() else null
        try {
            return block()
        } finally {
            DeliveryTiming.end(stage, started)
            localStarted?.let {
                DeliveryTiming.history(stage, (System.nanoTime() - it) / 1_000_000L)
            }
        }
    }

    // Fetches the profile, contacts and conversations in parallel, waits for all three, and saves
    // them as one snapshot. Any failed fetch, or a principal mismatch, leaves the stored snapshot
    // untouched.
    private suspend fun refreshSnapshot(): Unit = coroutineScope {
        val me = async(Dispatchers.IO) { get("/v1/me") }
        val contacts = async(Dispatchers.IO) { get("/v2/contacts").getJSONArray("contacts") }
        val conversations = async(Dispatchers.IO) {
            get("/v2/conversations").getJSONArray("conversations")
        }
        val identity = me.await()
        val participant = identity.getJSONObject("participant")
        val contactsResponse = contacts.await()
        val conversationsResponse = conversations.await()
        check(participant.getString("deviceId") == deviceId) {
            "Server principal mismatch"
        }
        database.forSocialIdentity(deviceId) {
            // The own Shum Number is cached only when the profile reports the feature as 1 and
            // includes the object.
            if (identity.optInt("shumNumber") == 1) {
                identity.optJSONObject("shumNumberOwn")?.let {
                    database.putSocialValue(
                        "shum-number-own",
                        OwnShumNumber.parse(it).toJson().toString()
                    )
                }
            }
            database.saveSocialSnapshot(
                JSONObject()
                    .put("profileMood", identity.optInt("profileMood"))
                    .put("shumNumber", identity.optInt("shumNumber"))
                    .put("participant", participant)
                    .put("contacts", contactsResponse)
                    .put("conversations", conversationsResponse)
            )
        }
    }

    // With social mode off, attachments and structured content are refused, and so are
    // conversations that already require encryption. Everything else goes to the legacy transport.
    // In social mode, post-processing runs only after sendSocial returns without throwing.
    override suspend fun send(message: Message, senderDeviceId: String): SendReceipt? {
        if (!database.socialEnabled()) {
            if (
                ProtectedAttachment.parse(message.body) != null ||
                StructuredContent.isStructured(message.body)
            ) error("Photos require encryption")
            checkLegacyAllowed(message.conversationId)
            return legacy.send(message, senderDeviceId)
        }
        val receipt = withContext(Dispatchers.IO) { sendSocial(message) }
        withContext(Dispatchers.IO) { sendPostprocess(message) }
        return receipt
    }

    // Tries the routes in a fixed order: linked-device sync, then refusal for notes, then group
    // encryption, direct encryption, and finally plaintext. Each route returns the server sequence
    // as the receipt.
    private suspend fun sendSocial(message: Message): SendReceipt? {
        val conversation = conversation(message.conversationId)
        val route = DeliveryTiming.begin()
        val routeStarted = DeliveryTiming.capturesLocally("outbox_route").let {
            if (it) System.nanoTime() else null
        }
        try {
            // A receipt from the linked-device sync ends the send. The route timing is recorded in
            // the finally block either way.
            browserSync?.send(message)?.let { receipt ->
                return receipt
            }
        } finally {
            DeliveryTiming.end("outbox_route", route)
            routeStarted?.let {
                DeliveryTiming.history(
                    "outbox_route",
                    (System.nanoTime() - it) / 1_000_000L
                )
            }
        }
        // Notes can only be sent through the linked-device sync.
        if (conversation.isSelf) error("notes_transport_unavailable")
        if (conversation.isGroup) {
            // A non-null recovered receipt is returned without posting the message again.
            timed("outbox_receipt") { groupEncryption.recoveredReceipt(message) }?.let {
                return it
            }
            // Attached media is uploaded before the body is encrypted.
            if (ProtectedAttachment.from(message) != null) {
                timed("outbox_media") {
                    photos.upload(message, groupEncryption.uploadContext(message))
                }
            }
            val encrypted = timed("outbox_encrypt") { groupEncryption.outgoing(message) }
            val body = JSONObject()
                .put("clientMessageId", message.clientId)
                .put("payloadType", "e2ee-v1")
                .put("payload", encrypted.toString())
                .put("joinedPosition", conversation.sendRevision)
            message.editOf?.let { body.put("editOf", it) }
            message.deleteOf?.let { body.put("deleteOf", it) }
            val response = timed("outbox_http") {
                JSONObject(
                    request("POST", "${path(conversation)}/messages", body.toString())
                )
            }
            return SendReceipt(
                response.getJSONObject("message").getLong("sequence")
            ).also {
                groupEncryption.delivered(message)
            }
        }
        if (encryption.required(conversation.conversationId)) {
            // Set while the message is posted and the acknowledgement is read.
            var acknowledging = false
            try {
                timed("outbox_receipt") { encryption.recoveredReceipt(message) }
                    ?.let { return it }
                if (ProtectedAttachment.from(message) != null) {
                    timed("outbox_media") {
                        photos.upload(message, encryption.uploadContext(message))
                    }
                }
                val encrypted = timed("outbox_encrypt") { encryption.outgoing(message) }
                val body = JSONObject()
                    .put("clientMessageId", message.clientId)
                    .put("payloadType", "e2ee-v1")
                    .put("payload", encrypted.toString())
                    .put("contactRevision", message.sendRevision ?: 0L)
                message.editOf?.let { body.put("editOf", it) }
                message.deleteOf?.let { body.put("deleteOf", it) }
                // From here on, a failure while posting or reading the sequence is rethrown as is
                // when it is a TransportException. Anything else becomes a retryable
                // message_ack_invalid error, and neither is recorded as an encryption error.
                acknowledging = true
                val response = timed("outbox_http") {
                    JSONObject(
                        request("POST", "${path(conversation)}/messages", body.toString())
                    )
                }
                val receipt = SendReceipt(
                    response.getJSONObject("message").getLong("sequence")
                )
                acknowledging = false
                encryption.delivered(message)
                return receipt
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (acknowledging) {
                    if (error is TransportException) throw error
                    throw TransportException(
                        "Invalid message acknowledgement",
                        retryable = true,
                        errorCode = "message_ack_invalid",
                        cause = error
                    )
                }
                // Blocked errors pass through. Only encrypted_message_too_large is also recorded
                // on the encryption state.
                if (error is TransportException && error.blocked) {
                    if (error.errorCode == "encrypted_message_too_large") {
                        encryption.recordError(conversation.conversationId, error)
                    }
                    throw error
                }
                // Media errors pass through without being recorded.
                if (error is TransportException && error.errorCode?.startsWith("media_") == true) {
                    throw error
                }
                // Other failures are recorded. Retryable, authentication and revocation errors
                // pass through, and anything else becomes a blocked, non-retryable error that
                // keeps the message queued.
                encryption.recordError(conversation.conversationId, error)
                if (
                    error is TransportException &&
                    (error.retryable || error.authenticationRequired || error.errorCode == "device_revoked")
                ) throw error
                throw TransportException(
                    uiText(
                        R.string.copy_0a1539780db1,
                        "Защита приостановлена; сообщение сохранено в очереди"
                    ),
                    retryable = false,
                    blocked = true
                )
            }
        }
        // Plaintext sending refuses attachments and structured content, just as the legacy path
        // does.
        if (
            ProtectedAttachment.parse(message.body) != null ||
            StructuredContent.isStructured(message.body)
        ) error("Photos require encryption")
        val body = JSONObject()
            .put("clientMessageId", message.clientId)
            .put(
                "payloadType",
                "prototype-plaintext"
            )
            .put("payload", message.body)
            .put(
                if (conversation.isGroup) "joinedPosition" else "contactRevision",
                message.sendRevision ?: 0L
            )
        // Only plaintext posts carry replyToClientMessageId.
        message.replyToClientMessageId?.let { body.put("replyToClientMessageId", it) }
        message.editOf?.let { body.put("editOf", it) }
        message.deleteOf?.let { body.put("deleteOf", it) }
        val response = JSONObject(request("POST", "${path(conversation)}/messages", body.toString()))
        return SendReceipt(response.getJSONObject("message").getLong("sequence"))
    }

    private suspend fun sendPostprocess(message: Message) {
        SendDeletionAction(this, message).run()
    }

    // Legacy mode is used when social mode is off, after the encryption check. Notes return an
    // empty page with the cursor unchanged. Otherwise up to 100 messages are fetched, and each is
    // decrypted or passed through.
    override suspend fun sync(conversationId: String, after: Long): SyncPage {
        if (!database.socialEnabled()) {
            checkLegacyAllowed(conversationId)
            return legacy.sync(conversationId, after)
        }
        return withContext(Dispatchers.IO) {
            if (conversation(conversationId).isSelf) {
                return@withContext SyncPage(emptyList(), after)
            }
            val response = get("${path(conversation(conversationId))}/messages?after=$after&limit=100")
            SyncPage(
                response.getJSONArray("messages").objects().map { item ->
                    val raw = RemoteMessage(
                        sequence = item.getLong("sequence"),
                        clientMessageId = item.getString("clientMessageId"),
                        senderDeviceId = item.getString("senderDeviceId"),
                        payload = item.getString("payload"),
                        receivedAtMillis = item.time("receivedAt"),
                        replyToClientMessageId = item.optionalString("replyToClientMessageId"),
                        payloadType = item.getString("payloadType"),
                        editOf = item.optionalString("editOf"),
                        deleteOf = item.optionalString("deleteOf")
                    )
                    // A group message is decrypted when the group requires encryption or its
                    // payload is not plaintext.
                    if (
                        conversation(conversationId).isGroup &&
                        (
                            groupEncryption.required(conversationId) ||
                                raw.payloadType != "prototype-plaintext"
                            )
                    ) {
                        try {
                            groupEncryption.incoming(conversationId, raw)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            groupEncryption.recordError(conversationId, error)
                            // Retryable, authentication and revocation errors propagate. Any other
                            // failure becomes a blocked error. Either way the whole page is
                            // abandoned, so the caller never gets a nextCursor past this message.
                            if (
                                error is TransportException &&
                                (error.authenticationRequired || error.errorCode == "device_revoked" || error.retryable)
                            ) throw error
                            throw TransportException(
                                uiText(
                                    R.string.copy_c3e5680bf9fb,
                                    "Не удалось проверить сообщение группы; позиция сохранена"
                                ),
                                retryable = false,
                                cause = error,
                                blocked = true
                            )
                        }
                    } else if (
                        encryption.required(conversationId) ||
                        raw.payloadType != "prototype-plaintext"
                    ) {
                        try {
                            encryption.incoming(conversationId, raw)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            encryption.recordError(conversationId, error)
                            if (
                                error is TransportException &&
                                (error.authenticationRequired || error.errorCode == "device_revoked" || error.retryable)
                            ) throw error
                            throw TransportException(
                                uiText(
                                    R.string.copy_efe378f7a7dc,
                                    "Не удалось проверить защищённое сообщение; позиция сохранена"
                                ),
                                retryable = false,
                                cause = error,
                                blocked = true
                            )
                        }
                    } else raw
                },
                nextCursor = response.getLong("nextCursor")
            )
        }
    }

    // In social mode, participants come from the stored snapshot, not from the server.
    override suspend fun participants(): List<Participant> {
        if (!database.socialEnabled()) return legacy.participants()
        return withContext(Dispatchers.IO) { database.socialParticipants() }
    }

    override suspend fun directConversations(): List<RemoteDirectConversation> {
        if (!database.socialEnabled()) return legacy.directConversations()
        // In social mode this returns an empty list instead of asking the server.
        return emptyList()
    }

    // In social mode no conversation is created. Only a snapshot conversation with that peer is
    // returned, and otherwise the call fails with confirmed_contact_required.
    override suspend fun openDirectConversation(peerDeviceId: String): RemoteDirectConversation {
        if (!database.socialEnabled()) return legacy.openDirectConversation(peerDeviceId)
        return database.socialSnapshot()?.conversations?.firstOrNull {
            it.peer?.deviceId == peerDeviceId
        }?.let {
            RemoteDirectConversation(it.conversationId, requireNotNull(it.peer), it.createdAtMillis, it.lastMessage)
        } ?: throw TransportException(
            "Confirmed contact required", retryable = false, errorCode = "confirmed_contact_required"
        )
    }

    // Builds a blocked, non-retryable encryption_state_conflict error with a localized message.
    private fun protectionConflict(): TransportException = TransportException(
        uiText(
            R.string.copy_ca0727d95b74,
            "Защита приостановлена: данные чата изменились"
        ),
        retryable = false,
        errorCode = "encryption_state_conflict",
        blocked = true
    )

    // Refuses the legacy path for any conversation that requires direct or group encryption.
    private fun checkLegacyAllowed(conversationId: String) {
        if (
            encryption.required(conversationId) ||
            groupEncryption.required(conversationId)
        ) throw protectionConflict()
    }

    // Finds the conversation in the stored snapshot, failing with conversation_access_denied when
    // it is missing. It also fails when the snapshot contradicts the encryption state: direct
    // encryption requires a direct or notes conversation with deletedThrough of 0, and group
    // encryption requires a group.
    private fun conversation(conversationId: String) = (
        database.socialSnapshot()?.conversations?.firstOrNull {
            it.conversationId == conversationId
        } ?: throw TransportException(
            "Conversation unavailable", retryable = false, errorCode = "conversation_access_denied"
        )
    ).also {
        if (
            encryption.required(conversationId) &&
            (
                (!it.isSelf && it.kind != "direct") ||
                    it.deletedThrough != 0L
                )
        ) throw protectionConflict()
        if (groupEncryption.required(conversationId) && it.kind != "group") {
            throw protectionConflict()
        }
    }

    // For example, a group with id g1 maps to /v2/groups/g1, and any other conversation maps to
    // /v2/direct/<id>.
    private fun path(conversation: SocialConversation) =
        "/v2/${if (conversation.isGroup) "groups" else "direct"}/${conversation.conversationId}"

    // The cursor-only sync always goes to the legacy transport, whatever the mode.
    override suspend fun sync(after: Long) = legacy.sync(after)

}

/**
 * Reads the member list stored under members:<id>, giving an empty list when nothing is stored.
 */
fun MessageDatabase.socialMembers(id: String): List<Participant> =
    JSONArray(socialValue("members:$id") ?: "[]").objects().map { it.participant() }

/**
 * Because distinctBy keeps the first participant seen for each deviceId, entries are preferred in
 * sequence order: the own participant, contacts, peers, group members, and then event names.
 */
fun MessageDatabase.socialParticipants(): List<Participant> {
    val snapshot = socialSnapshot() ?: return emptyList()
    return socialParticipantSequence(snapshot, this::socialMembers, this::groupEvents)
        .distinctBy { participant -> participant.deviceId }
        .toList()
}

/**
 * Stops at the first matching participant, so later sources are only read when earlier ones lack
 * the device.
 */
fun MessageDatabase.socialParticipant(snapshot: SocialSnapshot?, deviceId: String?): Participant? {
    if (snapshot == null || deviceId == null) {
        return null
    }
    return socialParticipantSequence(snapshot, this::socialMembers, this::groupEvents).firstOrNull { participant -> participant.deviceId == deviceId }
}

/**
 * Yields the own participant, the contacts, the conversation peers, and for each group
 * its members followed by the actors and targets named in its events.
 */
fun socialParticipantSequence(
    snapshot: SocialSnapshot,
    members: (String) -> List<Participant>,
    events: (String) -> List<JSONObject>,
): Sequence<Participant> = sequence {
        yield(snapshot.own)
        for (contact in snapshot.contacts) {
            yield(contact.participant)
        }
        for (conversation in snapshot.conversations) {
            conversation.peer?.let { peer -> yield(peer) }
        }
        // The sequence is lazy, so a group's members and events are loaded only once iteration
        // reaches that group.
        for (group in snapshot.conversations.filter { conversation -> conversation.isGroup }) {
            yieldAll(members(group.conversationId))
            for (event in events(group.conversationId)) {
                for ((role, idKey) in listOf(
                    "actor" to "actorDeviceId",
                    "target" to "targetDeviceId",
                )) {
                    // An actor or target is yielded only when the event has both its device id and
                    // its name. For example, an event with actorDeviceId but no actorName skips
                    // the actor, but its target is still checked.
                    val deviceId = event.optionalString(idKey) ?: continue
                    val name = event.optionalString("${role}Name") ?: continue
                    // Participants taken from events always get the member role and cannot invite.
                    yield(
                        Participant(
                            deviceId = deviceId,
                            displayName = name,
                            role = "member",
                            canInvite = false,
                            avatarId = event.optionalString("${role}AvatarId"),
                        ),
                    )
                }
            }
        }
    }
