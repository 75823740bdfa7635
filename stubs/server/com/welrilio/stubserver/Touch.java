// Stand-in for the messaging server's remote-touch signalling (the real one cannot be had here),
// written from the app's TouchSignaling and TouchSessions: presence, sessions in a direct chat
// that carry the sealed signals of both sides, and an empty ICE list (no relay runs here).
package com.welrilio.stubserver;

import static com.welrilio.stubserver.StubServer.fail;
import static com.welrilio.stubserver.StubServer.now;
import static com.welrilio.stubserver.StubServer.o;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class Touch {
    static final long PRESENCE_MILLIS = 60_000, RING_MILLIS = 30_000, ENDED_LISTED_MILLIS = 60_000;
    static final Set<String> KINDS = Set.of("answer", "end", "reject");

    private final StubServer s;
    private final Map<String, Long> present = new LinkedHashMap<>();
    private final Map<String, Calls.Call> sessions = new LinkedHashMap<>();

    Touch(StubServer s) { this.s = s; }

    Object route(StubServer.Req q, StubServer.Device me) throws Exception {
        if (StubServer.is(q, "POST /v2/touch/presence")) { present.put(me.id, now()); return o(); }
        if (StubServer.is(q, "DELETE /v2/touch/presence")) { present.remove(me.id); return o(); }
        if (StubServer.is(q, "GET /v2/touch/ice")) return o("iceServers", new JSONArray());
        if (StubServer.is(q, "GET /v2/touch")) return list(me);
        if (StubServer.is(q, "POST /v2/direct/*/touch")) return start(me, q.args[0], q.json());
        if (StubServer.is(q, "POST /v2/touch/*/signals")) return signal(me, q.args[0], q.json());
        throw fail(404, "not_found");
    }

    /** POST /v2/direct/{chat}/touch: the offer opens a session, if the peer has the touch screen open and is free. */
    JSONObject start(StubServer.Device me, String chat, JSONObject body) throws Exception {
        Chats.Conv c = s.chats.conversation(me, "direct", chat);
        String id = body.getString("callId").toLowerCase();
        Calls.Call call = sessions.get(id);
        if (call != null) {
            if (!call.caller.equals(me.id) || !call.chat.equals(c.id)) throw fail(409, "call_conflict");
            return o("call", json(call));
        }
        if (!StubServer.DEVICE_ID.matcher(id).matches()) throw fail(400, "invalid_request");
        String callee = me.id.equals(c.a) ? c.b : c.a;
        Long seen = present.get(callee);
        if (seen == null || now() - seen > PRESENCE_MILLIS) throw fail(409, "touch_peer_unavailable");
        for (Calls.Call other : sessions.values()) {
            if (live(other) && (other.caller.equals(callee) || other.callee.equals(callee))) throw fail(409, "touch_peer_busy");
        }
        call = new Calls.Call(id, c.id, me.id, callee);
        sessions.put(id, call);
        add(call, me, id, "offer", body.getString("payload"));
        return o("call", json(call));
    }

    /** POST /v2/touch/{id}/signals: a repeated signal id is stored once; end and reject close the session. */
    JSONObject signal(StubServer.Device me, String id, JSONObject body) throws Exception {
        Calls.Call call = sessions.get(id.toLowerCase());
        if (call == null || !(me.id.equals(call.caller) || me.id.equals(call.callee))) throw fail(404, "call_not_found");
        String kind = body.getString("kind");
        if (!KINDS.contains(kind)) throw fail(400, "invalid_request");
        if (call.ended > 0 && kind.equals("answer")) throw fail(409, "call_ended");
        add(call, me, body.getString("signalId"), kind, body.getString("payload"));
        if (kind.equals("answer")) call.answered = true;
        if (!kind.equals("answer") && call.ended == 0) call.ended = now();
        return o("call", json(call));
    }

    /** GET /v2/touch: this device's sessions; ended ones stay listed for a minute. */
    JSONObject list(StubServer.Device me) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Calls.Call call : sessions.values()) {
            live(call);
            if ((me.id.equals(call.caller) || me.id.equals(call.callee)) && (call.ended == 0 || now() - call.ended < ENDED_LISTED_MILLIS)) list.add(json(call));
        }
        return o("calls", StubServer.array(list));
    }

    /** An invitation nobody accepted in time is over. */
    private static boolean live(Calls.Call call) {
        if (call.ended == 0 && !call.answered && now() - call.created > RING_MILLIS) call.ended = call.created + RING_MILLIS;
        return call.ended == 0;
    }

    private void add(Calls.Call call, StubServer.Device me, String signalId, String kind, String payload) throws Exception {
        JSONObject old = call.signals.get(signalId);
        if (old != null) {
            if (!old.getString("sender").equals(me.id) || !old.getString("kind").equals(kind)) throw fail(409, "signal_conflict");
            return;
        }
        call.signals.put(signalId, o("id", signalId, "kind", kind, "sender", me.id, "payload", payload, "createdAt", now()));
        s.touch(call.caller, call.callee);
    }

    private static JSONObject json(Calls.Call call) throws Exception {
        return o("id", call.id, "conversationId", call.chat, "caller", call.caller, "callee", call.callee,
            "state", call.state(), "expiresAt", call.created + RING_MILLIS, "createdAt", call.created,
            "signals", StubServer.array(call.signals.values()));
    }
}
