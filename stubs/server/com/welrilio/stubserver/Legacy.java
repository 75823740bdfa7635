// Stand-in for the app's messaging server before its social routes (the app uses them while /v1/capabilities offers
// socialProtocol 0, StubServer.socialProtocol): the node's participants, direct conversations and the general
// conversation every participant is in, with plain messages. Written from the app's client code; state is in memory only.
package com.welrilio.stubserver;

import static com.welrilio.stubserver.StubServer.fail;
import static com.welrilio.stubserver.StubServer.is;
import static com.welrilio.stubserver.StubServer.iso;
import static com.welrilio.stubserver.StubServer.now;
import static com.welrilio.stubserver.StubServer.o;
import static com.welrilio.stubserver.StubServer.str;

import com.welrilio.stubserver.StubServer.Device;
import com.welrilio.stubserver.StubServer.Req;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

final class Legacy {
    /** The general conversation's id, as the app's NetworkConfig names it. */
    static final String GENERAL = "11111111-1111-4111-8111-111111111111";
    private final StubServer s;
    private final Chats.Conv general = new Chats.Conv(GENERAL, "general");

    Legacy(StubServer s) { this.s = s; }

    /** The answer to a route of this part, or null when q is not one. */
    Object route(Req q, Device me) throws Exception {
        if (is(q, "GET /v1/participants")) {
            JSONArray list = new JSONArray();
            for (Device d : s.devices.values()) list.put(s.participant(d));
            return o("participants", list);
        }
        if (is(q, "GET /v1/conversations/direct")) {
            JSONArray list = new JSONArray();
            for (Chats.Conv c : s.chats.conversations.values()) if (!c.group() && (me.id.equals(c.a) || me.id.equals(c.b))) list.put(direct(me, c));
            return o("conversations", list);
        }
        if (is(q, "POST /v1/conversations/direct")) return o("conversation", direct(me, open(me, q.json().getString("peerDeviceId"))));
        if (is(q, "GET /v1/messages")) {
            Chats.Conv c = conversation(me, q.query.getOrDefault("conversationId", ""));
            return s.chats.page("messages", c.messages, "sequence", q.query, c, me.id);
        }
        if (is(q, "POST /v1/messages")) return post(me, q.json());
        return null;
    }

    private Chats.Conv conversation(Device me, String id) {
        return id.equals(GENERAL) ? general : s.chats.conversation(me, "direct", id);
    }

    /** The direct conversation with the peer, opened the first time. */
    private Chats.Conv open(Device me, String peerId) throws Exception {
        Device peer = s.devices.get(peerId.toLowerCase(Locale.ROOT));
        if (peer == null || peer.revoked || peer == me) throw fail(404, "participant_not_found");
        Chats.Contact k = s.chats.contact(me.id, peer.id, true);
        if (k.conversationId == null) {
            Chats.Conv c = new Chats.Conv(StubServer.uuid(), "direct");
            c.a = k.a;
            c.b = k.b;
            s.chats.conversations.put(k.conversationId = c.id, c);
            s.touch(me.id, peer.id);
        }
        return s.chats.conversations.get(k.conversationId);
    }

    private JSONObject direct(Device me, Chats.Conv c) throws Exception {
        JSONObject json = o("conversationId", c.id, "peer", s.participant(s.devices.get(me.id.equals(c.a) ? c.b : c.a)), "createdAt", iso(c.created));
        if (!c.messages.isEmpty()) {
            JSONObject last = c.messages.get(c.messages.size() - 1);
            json.put("lastMessage", o("sequence", last.getLong("sequence"), "senderDeviceId", last.getString("senderDeviceId"),
                "payload", last.getString("payload"), "receivedAt", last.getString("receivedAt")));
        }
        return json;
    }

    private JSONObject post(Device me, JSONObject body) throws Exception {
        Chats.Conv c = conversation(me, body.getString("conversationId"));
        String client = body.getString("clientMessageId"), payload = body.getString("payload"), reply = str(body, "replyToClientMessageId");
        if (!me.id.equals(body.getString("senderDeviceId").toLowerCase(Locale.ROOT))) throw fail(403, "sender_mismatch");
        if (!body.getString("payloadType").equals("prototype-plaintext")) throw fail(400, "invalid_payload_type");
        if (payload.length() > Chats.PAYLOAD_LIMIT) throw fail(413, "message_too_large");
        boolean replyFound = reply == null;
        for (JSONObject m : c.messages) {
            if (m.getString("clientMessageId").equals(client) && m.getString("senderDeviceId").equals(me.id)) return o("message", m); // a repeated post is not stored twice
            if (m.getString("clientMessageId").equals(reply)) replyFound = true;
        }
        if (!replyFound) throw fail(409, "invalid_reply_target");
        c.activity = now();
        JSONObject m = o("sequence", ++s.sequence, "clientMessageId", client, "senderDeviceId", me.id, "conversationId", c.id,
            "payload", payload, "payloadType", "prototype-plaintext", "receivedAt", iso(c.activity), "replyToClientMessageId", reply);
        c.messages.add(m);
        if (c == general) s.touchAll(); else s.touch(s.chats.parties(c));
        return o("message", m);
    }
}
