// Stand-in for the messaging server's call signalling (the real one cannot be had here), written
// from the app's CallClient and AudioCalls: a direct-chat call carries the sealed signals of both
// sides; the server only stores and lists them. No ICE relay runs here, so the ICE list is empty.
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

final class Calls {
    static final long RING_MILLIS = 45_000, ENDED_LISTED_MILLIS = 60_000;
    static final Set<String> KINDS = Set.of("answer", "end", "reject", "restart_offer", "restart_answer", "restart_request");

    static final class Call {
        final String id, chat, caller, callee;
        final long created = now();
        long ended;
        boolean answered;
        final Map<String, JSONObject> signals = new LinkedHashMap<>();
        Call(String id, String chat, String caller, String callee) { this.id = id; this.chat = chat; this.caller = caller; this.callee = callee; }
        String state() { return ended > 0 ? "ended" : answered ? "active" : "ringing"; }
    }

    private final StubServer s;
    private final Map<String, Call> calls = new LinkedHashMap<>();

    Calls(StubServer s) { this.s = s; }

    Object route(StubServer.Req q, StubServer.Device me) throws Exception {
        if (StubServer.is(q, "GET /v2/calls/ice")) return ice();
        if (StubServer.is(q, "GET /v2/calls")) return list(me);
        if (StubServer.is(q, "POST /v2/direct/*/calls")) return start(me, q.args[0], q.json());
        if (StubServer.is(q, "POST /v2/calls/*/signals")) return signal(me, q.args[0], q.json());
        throw fail(404, "not_found");
    }

    JSONObject ice() throws Exception { return o("iceServers", new JSONArray()); }

    /** POST /v2/direct/{chat}/calls: the offer opens the call; its signal id is the call id. */
    JSONObject start(StubServer.Device me, String chat, JSONObject body) throws Exception {
        Chats.Conv c = s.chats.conversation(me, "direct", chat);
        String id = body.getString("callId").toLowerCase();
        Call call = calls.get(id);
        if (call == null) {
            if (!StubServer.DEVICE_ID.matcher(id).matches()) throw fail(400, "invalid_request");
            call = new Call(id, c.id, me.id, me.id.equals(c.a) ? c.b : c.a);
            calls.put(id, call);
            add(call, me, id, "offer", body.getString("payload"));
        } else if (!call.caller.equals(me.id) || !call.chat.equals(c.id)) throw fail(409, "call_conflict");
        return o("call", json(call));
    }

    /** POST /v2/calls/{id}/signals: a repeated signal id is stored once. */
    JSONObject signal(StubServer.Device me, String id, JSONObject body) throws Exception {
        Call call = party(me, id);
        String kind = body.getString("kind");
        if (!KINDS.contains(kind)) throw fail(400, "invalid_request");
        if (call.ended > 0 && !kind.equals("end") && !kind.equals("reject")) throw fail(409, "call_ended");
        add(call, me, body.getString("signalId"), kind, body.getString("payload"));
        if (kind.equals("answer")) call.answered = true;
        if ((kind.equals("end") || kind.equals("reject")) && call.ended == 0) call.ended = now();
        return o("call", json(call));
    }

    /** GET /v2/calls: this device's calls, ended ones for a minute so the last signals still arrive. */
    JSONObject list(StubServer.Device me) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Call call : calls.values()) {
            // A call nobody answered in time is over.
            if (call.ended == 0 && !call.answered && now() - call.created > RING_MILLIS) call.ended = call.created + RING_MILLIS;
            if ((me.id.equals(call.caller) || me.id.equals(call.callee)) && (call.ended == 0 || now() - call.ended < ENDED_LISTED_MILLIS)) list.add(json(call));
        }
        return o("calls", StubServer.array(list));
    }

    private Call party(StubServer.Device me, String id) {
        Call call = calls.get(id.toLowerCase());
        if (call == null || !(me.id.equals(call.caller) || me.id.equals(call.callee))) throw fail(404, "call_not_found");
        return call;
    }

    private void add(Call call, StubServer.Device me, String signalId, String kind, String payload) throws Exception {
        JSONObject old = call.signals.get(signalId);
        if (old != null) {
            if (!old.getString("sender").equals(me.id) || !old.getString("kind").equals(kind)) throw fail(409, "signal_conflict");
            return;
        }
        call.signals.put(signalId, o("id", signalId, "kind", kind, "sender", me.id, "payload", payload, "createdAt", now()));
        s.touch(call.caller, call.callee);
    }

    private static JSONObject json(Call call) throws Exception {
        return o("id", call.id, "conversationId", call.chat, "caller", call.caller, "callee", call.callee,
            "state", call.state(), "createdAt", call.created, "signals", StubServer.array(call.signals.values()));
    }
}
