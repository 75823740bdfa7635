/*
 * Decides whether a direct nearby chat and its stranger relay are usable, and obtains relay
 * permits for chats. Every read and write runs inside account.current and forSocialIdentity for
 * the owner. Any stored permit is accepted only after bind verifies it against the cached
 * credentials and the chat's current nearby route. prepare claims a slot in one identity section,
 * requests the permit outside any section, and then saves it in a second section. refreshOne
 * prepares at most one candidate chat per call.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.socialOperations
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyChatReadiness
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.TransportException
import java.util.concurrent.CancellationException
import kotlin.math.min
import org.json.JSONObject

class StrangerPreparation(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val owner: String,
    private val spool: RelaySpool,
    private val account: NearbyAccountGuard,
    private val credentials: StrangerCredentials,
) {
    /**
     * Route, permit token and expiry, where the expiry comes from the verified permit rather than
     * from the spool.
     */
    data class Prepared(
        val route: DirectEncryption.NearbyRoute,
        val token: String,
        val expires: Long,
    )

    fun readiness(chat: String): NearbyChatReadiness = account.current {
        forSocialIdentity(database, owner) {
            var conversationReady = false
            val conversation = database.socialSnapshot()?.conversations?.firstOrNull {
                !it.isGroup && it.conversationId == chat
            }
            // The first matching branch wins, and only an error-free social operation blocks. If
            // the route fails, VERIFY_CODE is reported only when status says canVerify; a status
            // that throws also gives SETUP_REQUIRED.
            val direct = when {
                conversation == null || conversation.hidden || !conversation.canSend ->
                    NearbyChatReadiness.Direct.UNAVAILABLE
                // Pending social operations for this chat or its peer block preparation.
                database.socialOperations().any { operation ->
                    operation.error == null && (
                        JSONObject(operation.command).optString("conversationId") == chat ||
                            JSONObject(operation.command).optString("peerDeviceId") == conversation.peer?.deviceId
                    )
                } -> NearbyChatReadiness.Direct.CONTACT_UPDATING
                else -> runCatching { encryption.nearbyRoute(chat) }.fold(
                    onSuccess = {
                        conversationReady = true
                        NearbyChatReadiness.Direct.READY
                    },
                    onFailure = {
                        if (runCatching { encryption.status(chat).canVerify }.getOrNull() == true)
                            NearbyChatReadiness.Direct.VERIFY_CODE
                        else NearbyChatReadiness.Direct.SETUP_REQUIRED
                    },
                )
            }
            // Relay checks run in a fixed order and return at the first failure: disabled,
            // blocked, chat not ready, no entitlement, no permit, expired.
            if (!spool.strangersEnabled()) {
                return@forSocialIdentity readinessState(direct, NearbyChatReadiness.Relay.DISABLED)
            }
            if (spool.credentials().blocked) {
                return@forSocialIdentity readinessState(direct, NearbyChatReadiness.Relay.BLOCKED)
            }
            // The conversation counts as ready only when direct is READY, because the flag is set
            // only when nearbyRoute succeeds.
            if (!conversationReady) {
                return@forSocialIdentity readinessState(
                    direct,
                    NearbyChatReadiness.Relay.CHAT_NOT_READY,
                )
            }
            val entitlement = credentials.cached()
                ?: return@forSocialIdentity readinessState(
                    direct,
                    NearbyChatReadiness.Relay.NEEDS_INTERNET,
                )
            // Cancellation is rethrown so it is not swallowed. Other errors, such as bind
            // rejecting a stored token, are reported as NEEDS_INTERNET.
            val permit = try {
                cached(chat)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                account.current { }
                null
            }
            if (permit == null) {
                return@forSocialIdentity readinessState(
                    direct,
                    NearbyChatReadiness.Relay.NEEDS_INTERNET,
                )
            }
            // The relay lasts until the earlier of the two expiries. For example, entitlement
            // 1000, permit 800 and wall 700 give expires 800 and remaining 100, so READY. At wall
            // 800, remaining is 0, which gives NEEDS_INTERNET.
            val expires = min(entitlement.expires, permit.expires)
            val remaining = expires - spool.time().wall
            if (remaining <= 0L) readinessState(direct, NearbyChatReadiness.Relay.NEEDS_INTERNET)
            else NearbyChatReadiness(
                direct,
                NearbyChatReadiness.Relay.READY,
                expires,
                remaining,
            )
        }
    }

    private fun readinessState(
        direct: NearbyChatReadiness.Direct,
        relay: NearbyChatReadiness.Relay,
    ) = NearbyChatReadiness(direct, relay)

    /**
     * The token is verified at the current wall time. It must name this owner, the route's chat,
     * context and recipient, and the credentials' public key, or require throws
     * IllegalArgumentException.
     */
    private fun bind(
        ready: StrangerCredentials.Ready,
        chat: DirectEncryption.NearbyRoute,
        token: String,
    ): Prepared {
        val verified = ready.trust.permit(token, spool.time().wall)
        require(verified.sender == owner &&
            verified.chat == chat.chat &&
            verified.context == chat.context &&
            verified.recipient == chat.recipient &&
            verified.publicKey == ready.keys.publicKey())
        return Prepared(chat, token, verified.expires)
    }

    /**
     * Returns null when there are no credentials, no route (route errors are swallowed here) or no
     * stored permit. A stored token that fails bind still throws.
     */
    fun cached(chat: String): Prepared? = account.current {
        forSocialIdentity(database, owner) {
            val ready = credentials.cached() ?: return@forSocialIdentity null
            val currentChat = runCatching {
                encryption.nearbyRoute(chat)
            }.getOrNull() ?: return@forSocialIdentity null
            val token = spool.cachedPermit(currentChat)
                ?: return@forSocialIdentity null
            bind(ready, currentChat, token)
        }
    }

    fun prepare(chat: String): Prepared? {
        cached(chat)?.let { return it }
        val material = account.current {
            forSocialIdentity(database, owner) {
                val ready = credentials.cached()
                    ?: return@forSocialIdentity null
                // Unlike in cached, a route failure here propagates out of prepare.
                val currentChat = encryption.nearbyRoute(chat)
                val claim = spool.claimPermit(ready.generation, currentChat)
                    ?: return@forSocialIdentity null
                ready to claim
            }
        } ?: return cached(chat)
        val (ready, claim) = material
        // The permit request runs outside the identity section; the result is
        // bound and saved in a second one.
        val permit = credentials.permit(
            ready,
            chat,
            claim.route.context,
            claim.route.recipient,
        )
        // The credentials and route are checked again because the request ran unguarded. A changed
        // route or a failed save throws IllegalStateException instead of storing a stale permit.
        return account.current {
            forSocialIdentity(database, owner) {
                credentials.check(ready)
                check(encryption.nearbyRoute(chat) == claim.route) {
                    "Offline chat protection changed during preparation"
                }
                val prepared = bind(ready, claim.route, permit)
                check(spool.savePermit(claim, permit, prepared.expires)) {
                    "Offline preparation was superseded"
                }
                prepared
            }
        }
    }

    /**
     * Returns true only when a chat newly received a permit. The candidates come from the spool,
     * filtered from accepted contacts with an active participant and a conversation id.
     */
    fun refreshOne(): Boolean {
        val chats = account.current {
            forSocialIdentity(database, owner) {
                if (credentials.cached() == null) return@forSocialIdentity emptyList<String>()
                val snapshot = database.socialSnapshot()
                val nearbyChats = (snapshot?.contacts ?: emptyList<PersonalContact>())
                    .filter { it.status == "accepted" && it.participant.active }
                    .mapNotNull { it.conversationId }
                spool.preparationCandidates(nearbyChats)
            }
        }
        for (chat in chats) {
            // Chats with no route, or with a valid cached permit, are skipped.
            val unreserved = account.current {
                forSocialIdentity(database, owner) {
                    runCatching {
                        encryption.nearbyRoute(chat)
                    }.isSuccess && cached(chat) == null
                }
            }
            if (!unreserved) continue
            val prepared = try {
                prepare(chat)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: TransportException) {
                // Authentication-required and device_revoked errors propagate. Any other failure
                // ends the pass with false without trying the remaining chats.
                if (cause.authenticationRequired || cause.errorCode == "device_revoked") throw cause
                account.current { }
                return false
            } catch (cause: Exception) {
                account.current { }
                return false
            }
            // At most one chat is prepared per call.
            if (prepared != null) return true
        }
        return false
    }
}
