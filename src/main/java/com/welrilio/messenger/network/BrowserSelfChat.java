package com.welrilio.messenger.network;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The chat an account keeps with only its own devices. Its conversation and context ids follow
 * from the server, the account and the account root key, so every device derives the same pin.
 */
public final class BrowserSelfChat {
    private BrowserSelfChat() {}

    public static JSONObject pin(String server, String accountId, String rootKey) {
        String s = BrowserDeviceRoster.server(server), a = BrowserDeviceRoster.uuid(accountId);
        String r = BrowserDeviceRoster.key(rootKey, 32);
        try {
            return new JSONObject().put("server", s).put("accountId", a).put("rootKey", r)
                .put("conversationId", id("conversation", s, a, r)).put("contextId", id("context", s, a, r))
                .put("contactRevision", 1);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid_self_chat", e);
        }
    }

    /** A version-5 style UUID taken from the hash of the purpose and the three inputs. */
    private static String id(String purpose, String server, String account, String root) {
        String h = BrowserDeviceRoster.hash(("[" + BrowserLinkQr.quote("shumim-notes-v1") + "," + BrowserLinkQr.quote(purpose)
            + "," + BrowserLinkQr.quote(server) + "," + BrowserLinkQr.quote(account) + "," + BrowserLinkQr.quote(root) + "]")
            .getBytes(StandardCharsets.UTF_8));
        return h.substring(0, 8) + "-" + h.substring(8, 12) + "-5" + h.substring(13, 16) + "-"
            + "89ab".charAt(Character.digit(h.charAt(16), 16) & 3) + h.substring(17, 20) + "-" + h.substring(20, 32);
    }
}
