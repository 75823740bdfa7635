/*
 * Publishes a signed account bridge for one direct conversation, then pulls signed device rosters
 * page by page and passes each page to the encryption layer. Paging starts from the checkpoint
 * that the encryption layer stores, and that checkpoint moves forward after each accepted page.
 * Returns true when the server reports no more pages, and false when the server has no bridge yet.
 */
package com.welrilio.messenger.network

import org.json.JSONObject

internal fun syncBrowserContactDevices(
    encryption: DirectEncryption,
    conversationId: String,
    accountServer: String,
    proof: BrowserAccountBridge.Signed,
    transport: (String, String, String?) -> String,
    checkAccess: () -> Unit,
): Boolean {
    checkAccess()
    // Rejects a proof made for another server or conversation before anything is posted.
    check(proof.body.server == accountServer && proof.body.conversationId == conversationId)
    transport(
        "POST",
        "/v3/link/direct/$conversationId/bridge",
        JSONObject().put("bridge", proof.json()).toString(),
    )
    var after = encryption.browserDeviceCheckpoint(conversationId, accountServer) ?: 0L
    // Pages through the device rosters, giving up after 8 pages.
    repeat(8) {
        checkAccess()
        val page = JSONObject(
            transport(
                "GET",
                "/v3/link/direct/$conversationId/devices?after=$after",
                null,
            ),
        )
        checkAccess()
        BrowserDeviceRoster.exact(page, "bridge", "rosters", "hasMore")
        check(page.get("hasMore") is Boolean)
        val more = page.getBoolean("hasMore")
        val array = page.getJSONArray("rosters")
        // A page may hold at most 64 rosters, and a page that claims more will follow must hold at
        // least one roster so the cursor can move.
        if (array.length() > 64 || more && array.length() <= 0) {
            throw IllegalStateException("invalid_roster_page")
        }
        // A null bridge is allowed only on an empty final page; callers treat false as not ready
        // yet.
        if (page.isNull("bridge")) {
            if (array.length() != 0 || more) throw IllegalStateException("missing_contact_proof")
            return false
        }
        val bridge = BrowserAccountBridge.Signed.parse(page.getJSONObject("bridge"))
        val rosters = (0 until array.length()).map { index ->
            BrowserDeviceRoster.Signed.parse(array.getJSONObject(index))
        }
        encryption.acceptBrowserDevices(
            conversationId,
            accountServer,
            bridge,
            rosters,
            System.currentTimeMillis(),
        )
        val next = checkNotNull(encryption.browserDeviceCheckpoint(conversationId, accountServer))
        // While more pages follow, the checkpoint must strictly increase. For example, after=10
        // and next=10 with hasMore true fails, which stops the loop from fetching the same page
        // again.
        if (more && next <= after) throw IllegalStateException("invalid_roster_cursor")
        after = next
        if (!more) return true
    }
    throw IllegalStateException("contact_roster_sync_incomplete")
}
