/*
 * Reports whether a device context was already projected. It returns true only if the state is
 * ready and writable with no backlog proof, the chat maps to this context, the stored projection
 * count is positive and the stored descriptor's digest matches the current one. Malformed stored
 * data returns false.
 */
package com.welrilio.messenger.network

import org.json.JSONException
import org.json.JSONObject

object BrowserInboxPollHint {
    fun previouslyProjected(
        state: BrowserDeviceContextState,
        read: (String) -> String?
    ): Boolean {
        if (!state.ready || !state.writable || state.backlogProof != null) return false
        val descriptor = state.descriptor
        if (read("device-chat:${descriptor.conversationId}") != descriptor.contextId) {
            return false
        }
        if ((read("device-projection:${descriptor.contextId}")?.toLongOrNull() ?: 0L) <= 0L) {
            return false
        }
        val value = read("device-context:${descriptor.contextId}") ?: return false
        return try {
            BrowserDeviceContext(JSONObject(value).getJSONObject("descriptor"))
                .digest == descriptor.digest
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: JSONException) {
            false
        }
    }
}
