/*
 * Turns an exception and its cause chain into a one-line trace for encryption failure reports.
 * encryptionFailureTrace walks up to five throwables. For each it records the class name, the HTTP
 * details when it is a TransportException, a code, and up to five stack frames from the app's own
 * package. Codes appear only when they match diagnosticCodes. Other transport codes show as other,
 * and messages of other throwables outside the list are dropped.
 */
package com.welrilio.messenger.network

import java.util.Collections
import java.util.IdentityHashMap

/**
 * This is the allow-list checked against TransportException.errorCode, or against the message of
 * any other throwable.
 */
private val diagnosticCodes = setOf(
    "device_keys_pending", "context_not_ready", "context_still_active",
    "context_sealed", "context_expired", "device_context_expired",
    "device_roster_changed", "device_membership_changed",
    "device_membership_expired", "context_members_changed",
    "device_context_changed", "context_limit", "device_context_missing",
    "device_receipt_context_pending", "device_context_refresh_pending",
    "device_revoked", "browser_sync_incomplete", "browser_inbox_incomplete",
    "invalid_inbox_cursor", "invalid_device_request",
    "invalid_device_receipt",
    "group_encryption_waiting", "group_membership_required",
    "group_setup_pending", "group_membership_pending",
    "encryption_state_conflict", "confirmed_contact_required",
    "conversation_access_denied", "protocol_changed",
    "message_ack_invalid", "authentication_required", "invalid_credentials",
    "encryption_waiting", "encryption_setup_pending", "encryption_peer_pending",
    "contact_device_trust_missing", "contact_roster_sync_incomplete",
    "wrong_contact_context", "contact_context_changed",
    "group_context_changed", "account_roster_changed",
    "account_roster_update_pending", "account_access_changed",
    "device_message_collision", "context_keys_unavailable",
    "invalid_message_ack")

fun encryptionFailureTrace(error: Throwable): String {
    // Identity set guards against cyclic cause chains.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    val parts = mutableListOf<String>()
    var current: Throwable? = error
    // Stops at the end of the chain, after five entries, or at a throwable already recorded.
    while (current != null && parts.size < 5 && seen.add(current)) {
        // If no frame is from the app package, the brackets are left empty.
        val frames = current.stackTrace
            .filter { it.className.startsWith("com.welrilio.messenger.") }
            .take(5)
            .joinToString(",") {
                "${it.className}.${it.methodName}:${it.lineNumber}"
            }
        val status = if (current is TransportException) {
            " http=${current.httpStatus} retryable=${current.retryable} " +
                "blocked=${current.blocked}"
        } else ""
        val rawCode =
            if (current is TransportException) current.errorCode else current.message
        // A TransportException with code context_limit gives " code=context_limit", and one with
        // an unlisted code gives " code=other". An IllegalStateException whose message is
        // device_revoked gives " code=device_revoked"; any other message adds nothing.
        val code = when {
            rawCode in diagnosticCodes -> " code=$rawCode"
            current is TransportException && rawCode != null -> " code=other"
            else -> ""
        }
        parts += current.javaClass.name + status + code + " [" + frames + "]"
        current = current.cause
    }
    // Entries run from the outermost error to its deepest cause, joined by " <- ".
    return parts.joinToString(" <- ")
}
