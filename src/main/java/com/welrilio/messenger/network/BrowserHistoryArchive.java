package com.welrilio.messenger.network;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** A browser's request for the history of one contact chat, as the server relays it. */
public final class BrowserHistoryArchive {
    private BrowserHistoryArchive() {}

    public static final class Request {
        public final String id, server, ownerId, deviceId, deviceKey;
        public final long from, to, expiresAt;
        public final BrowserContactTrust.Pin pin;

        /** Keys must match exactly; the range must be ordered and the pin must name the same server. */
        public Request(JSONObject json) {
            try {
                BrowserDeviceRoster.exact(json, "id", "server", "ownerId", "deviceId", "deviceKey", "from", "to",
                    "expiresAt", "pin");
                JSONObject p = json.getJSONObject("pin");
                BrowserDeviceRoster.exact(p, "server", "conversationId", "contextId", "contactRevision", "accountId",
                    "conversationKey");
                id = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(json, "id"));
                server = BrowserDeviceRoster.server(BrowserDeviceRoster.string(json, "server"));
                ownerId = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(json, "ownerId"));
                deviceId = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(json, "deviceId"));
                deviceKey = BrowserDeviceRoster.key(BrowserDeviceRoster.string(json, "deviceKey"), 32);
                from = BrowserDeviceRoster.integer(json.get("from"));
                to = BrowserDeviceRoster.integer(json.get("to"));
                expiresAt = BrowserDeviceRoster.integer(json.get("expiresAt"));
                pin = new BrowserContactTrust.Pin(BrowserDeviceRoster.string(p, "server"),
                    BrowserDeviceRoster.string(p, "conversationId"), BrowserDeviceRoster.string(p, "contextId"),
                    BrowserDeviceRoster.integer(p.get("contactRevision")), BrowserDeviceRoster.string(p, "accountId"),
                    BrowserDeviceRoster.string(p, "conversationKey"));
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid_history_request", e);
            }
            if (from > to || !pin.server.equals(server) || ownerId.equals(deviceId))
                throw new IllegalArgumentException("invalid_history_request");
        }

        /** The hash of the canonical request; a browser commits to it when it asks. */
        public String digest() {
            return BrowserDeviceRoster.hash(("[" + BrowserLinkQr.quote("shumim-history-request-v1") + ","
                + BrowserLinkQr.quote(id) + "," + BrowserLinkQr.quote(server) + "," + BrowserLinkQr.quote(ownerId) + ","
                + BrowserLinkQr.quote(deviceId) + "," + BrowserLinkQr.quote(deviceKey) + "," + from + "," + to + ","
                + expiresAt + ",[" + BrowserLinkQr.quote(pin.server) + "," + BrowserLinkQr.quote(pin.conversationId) + ","
                + BrowserLinkQr.quote(pin.contextId) + "," + pin.contactRevision + "," + BrowserLinkQr.quote(pin.accountId)
                + "," + BrowserLinkQr.quote(pin.conversationKey) + "]]").getBytes(StandardCharsets.UTF_8));
        }

        public void requireLive(long now) {
            if (now >= expiresAt) throw new IllegalStateException("history_request_expired");
        }
    }
}
