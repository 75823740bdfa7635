/*
 * Gates sealed relay work on the account and its routes still matching what they were when this
 * object was built. Each call runs inside account.current and rechecks the captured credential
 * epoch and the server identity. It then enters forSocialIdentity for owner, and when a route is
 * given it is recomputed and must equal the one supplied. spoolAccess layers per-message checks
 * for spool sources on top of the same path.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.network.DirectEncryption

/** Restricts encrypted protected details to the currently authorized account. */
class AndroidSealedAccess(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val owner: String,
    private val server: String,
    private val account: NearbyAccountGuard
) : SealedCredentialVault.Access {
    /**
     * This is captured once at construction, so later calls fail their check once the guard's
     * epoch has moved on.
     */
    override val credentialEpoch = account.credentialEpoch
    val spoolAccess = object : SealedRelaySpool.Access {
        override val credentialEpoch: String get() = this@AndroidSealedAccess.credentialEpoch
        // A null source skips every message check and applies only the account and identity
        // checks.
        override fun <T> current(source: SealedRelaySpool.Source?, block: () -> T): T =
            this@AndroidSealedAccess.current(source?.run { SealedCredentialVault.Route(chat, context, revision) }) {
                // If any check fails it throws, so a message that was withdrawn, cancelled,
                // deleted or re-revised after its route was captured never reaches block.
                source?.let { requested ->
                    check(!database.nearbyOutgoingWithdrawn(requested.message, requested.chat))
                    check(socialValue(database, "relay-cancelled:${requested.message}") != requested.chat)
                    val message = requireNotNull(database.storedMessage(requested.message, requested.chat))
                    check(message.sendRevision == requested.revision &&
                        !message.localProtectionFailed &&
                        encryption.nearbySupported(message))
                }
                block()
            }
    }
    /**
     * A null route skips the route comparison but still requires the epoch and server to match.
     */
    override fun <T> current(route: SealedCredentialVault.Route?, block: () -> T): T = account.current {
        check(account.credentialEpoch == credentialEpoch && encryption.serverIdentity == server)
        forSocialIdentity(database, owner) {
            // Route equality compares chat, context and send revision, so any change in the
            // conversation's revision or authenticated context aborts the call.
            if (route != null) check(routeLocked(route.chat) == route) { "Sealed protection route changed" }
            block()
        }
    }

    private fun routeLocked(chat: String): SealedCredentialVault.Route {
        val authenticated = encryption.nearbyRoute(chat)
        val conversation = requireNotNull(database.socialConversation(chat))
        // Only conversations that can send, are not groups and are not hidden yield a route;
        // anything else throws.
        check(conversation.canSend && !conversation.isGroup && !conversation.hidden)
        return SealedCredentialVault.Route(chat, authenticated.context, conversation.sendRevision)
    }

    /**
     * Builds a fresh route under the account checks without comparing it to an earlier one.
     */
    fun route(chat: String): SealedCredentialVault.Route = current(null) { routeLocked(chat) }
}
