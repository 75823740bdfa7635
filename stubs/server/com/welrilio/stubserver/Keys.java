// Stand-in for the app's messaging server: the encryption setup exchange of direct chats
// (/v2/direct/{id}/encryption) and groups (/v2/groups/{id}/encryption). The server only keeps and
// relays the public keys, key packages, welcomes and proofs the devices post; it opens nothing.
package com.welrilio.stubserver;

import static com.welrilio.stubserver.StubServer.fail;
import static com.welrilio.stubserver.StubServer.o;

import com.welrilio.stubserver.Chats.Conv;
import com.welrilio.stubserver.Chats.Member;
import com.welrilio.stubserver.StubServer.Device;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class Keys {
    private final StubServer s;

    Keys(StubServer s) { this.s = s; }

    /** GET when body is null, else POST {action, ...}. */
    JSONObject handle(Device me, String kind, String id, JSONObject body, String contextId) throws Exception {
        Conv c = s.chats.conversation(me, kind, id);
        JSONObject result = c.group() ? group(me, c, body, contextId) : direct(me, c, body);
        if (body != null) s.touch(s.chats.parties(c));
        return o("encryption", result == null ? JSONObject.NULL : result);
    }

    private static void sameContext(JSONObject current, JSONObject body, String key) throws Exception {
        if (current == null || !current.getString("contextId").equals(body.getString(key))) throw fail(409, "encryption_context_changed");
    }

    /** Sets key to value once; a different value later is a conflict. */
    private static void once(JSONObject json, String key, String value) throws Exception {
        if (json.has(key) && !json.getString(key).equals(value)) throw fail(409, "encryption_key_conflict");
        json.put(key, value);
    }

    private JSONObject direct(Device me, Conv c, JSONObject body) throws Exception {
        JSONObject current = c.direct;
        if (body == null) return current;
        Chats.Contact contact = s.chats.contact(c.a, c.b, false);
        String action = body.getString("action");
        switch (action) {
            case "start":
            case "restart":
            case "recover": {
                if (!s.chats.connected(me, contact.other(me.id))) throw fail(403, "confirmed_contact_required");
                long revision = body.getLong("contactRevision");
                if (revision != contact.revision) throw fail(409, "encryption_contact_changed");
                if (!action.equals("start")) sameContext(current, body, "previousContextId");
                else if (current != null && current.getLong("contactRevision") == revision) return current;
                // A new context keeps the first cutover and names the one it replaces.
                return c.direct = o("version", 1, "conversationId", c.id, "contextId", StubServer.uuid(),
                    "contactRevision", revision,
                    "cutoverSequence", current == null ? Chats.lastSeq(c) : current.getLong("cutoverSequence"),
                    "initiator", me.id, "responder", contact.other(me.id), "ready", false,
                    "previousContextId", current == null ? null : current.getString("contextId"));
            }
            case "offer": {
                sameContext(current, body, "contextId");
                boolean initiator = current.getString("initiator").equals(me.id);
                if (!initiator) once(current, "keyPackage", body.getString("keyPackage"));
                once(current, initiator ? "initiatorKey" : "responderKey", body.getString("publicKey"));
                return current;
            }
            case "welcome":
                sameContext(current, body, "contextId");
                if (!current.getString("initiator").equals(me.id)) throw fail(403, "encryption_initiator_required");
                if (!current.has("initiatorKey") || !current.has("responderKey")) throw fail(409, "encryption_setup_pending");
                once(current, "welcome", body.getString("welcome"));
                return current;
            case "joined":
                sameContext(current, body, "contextId");
                if (!current.getString("responder").equals(me.id)) throw fail(403, "encryption_responder_required");
                if (!body.getString("welcome").equals(StubServer.str(current, "welcome"))) throw fail(409, "encryption_setup_pending");
                return current.put("ready", true);
            default:
                throw fail(400, "invalid_action");
        }
    }

    private static boolean inRoster(JSONObject context, String id) throws Exception {
        return context.getJSONArray("members").toString().contains("\"deviceId\":\"" + id + "\"");
    }

    private JSONObject group(Device me, Conv g, JSONObject body, String contextId) throws Exception {
        if (body == null) {
            // The asked context, or the newest one, among those this device belongs to.
            for (int i = g.contexts.size() - 1; i >= 0; i--) {
                JSONObject context = g.contexts.get(i);
                if (inRoster(context, me.id) && (contextId == null || context.getString("contextId").equals(contextId))) return context;
            }
            if (contextId != null) throw fail(404, "encryption_context_not_found");
            return null;
        }
        if (!g.members.get(me.id).active()) throw fail(403, "group_membership_required");
        if (g.closed) throw fail(409, "group_closed");
        JSONObject current = g.contexts.isEmpty() ? null : g.contexts.get(g.contexts.size() - 1);
        String action = body.getString("action");
        switch (action) {
            case "start":
                if (current == null || !roster(g).toString().equals(current.getJSONArray("members").toString())) next(g, null, null);
                break;
            case "recover":
                sameContext(current, body, "contextId");
                next(g, null, current.getString("leader"));
                break;
            case "offer": {
                sameContext(current, body, "contextId");
                String key = body.getString("publicKey"), keyPackage = body.getString("keyPackage");
                if (!inRoster(current, me.id)) throw fail(409, "encryption_context_changed");
                JSONObject offers = current.getJSONObject("offers"), offer = offers.optJSONObject(me.id);
                if (offer == null) offers.put(me.id, offer = new JSONObject());
                once(offer, "publicKey", key);
                once(offer, "keyPackage", keyPackage);
                String continuity = StubServer.str(body, "continuity");
                if (continuity != null) offer.put("continuity", continuity);
                break;
            }
            case "welcome":
                sameContext(current, body, "contextId");
                if (!current.getString("leader").equals(me.id)) throw fail(403, "group_leader_required");
                if (current.getJSONObject("offers").length() != current.getJSONArray("members").length()) throw fail(409, "group_setup_pending");
                once(current, "welcome", body.getString("welcome"));
                join(current, me.id);
                break;
            case "joined":
                sameContext(current, body, "contextId");
                if (!body.getString("welcome").equals(StubServer.str(current, "welcome"))) throw fail(409, "group_setup_pending");
                join(current, me.id);
                break;
            default:
                throw fail(400, "invalid_action");
        }
        return g.contexts.get(g.contexts.size() - 1);
    }

    private static void join(JSONObject context, String id) throws Exception {
        JSONArray joined = context.getJSONArray("joined");
        if (!joined.toString().contains("\"" + id + "\"")) joined.put(id);
    }

    /** The current members as {deviceId, joinedPosition}, sorted by device id. */
    private static JSONArray roster(Conv g) throws Exception {
        List<Member> members = new ArrayList<>(g.current());
        members.sort(Comparator.comparing(m -> m.id));
        JSONArray roster = new JSONArray();
        for (Member m : members) roster.put(o("deviceId", m.id, "joinedPosition", m.joinedPosition));
        return roster;
    }

    /**
     * Starts the next context for the current members. The leader is the preferred device while it
     * stays, else the group owner, else the first device id.
     */
    private void next(Conv g, JSONObject transition, String preferred) throws Exception {
        JSONObject previous = g.contexts.isEmpty() ? null : g.contexts.get(g.contexts.size() - 1);
        JSONArray roster = roster(g);
        String leader = null, first = roster.getJSONObject(0).getString("deviceId");
        for (Member m : g.current()) if (m.role.equals("owner")) leader = m.id;
        if (preferred != null && g.members.containsKey(preferred) && g.members.get(preferred).active()) leader = preferred;
        else if (transition != null) leader = first;
        g.contexts.add(o("version", 2, "conversationId", g.id, "contextId", StubServer.uuid(),
            "generation", previous == null ? 1 : previous.getLong("generation") + 1,
            "cutoverSequence", previous == null ? Chats.lastSeq(g) : previous.getLong("cutoverSequence"),
            "leader", leader == null ? first : leader, "members", roster, "offers", new JSONObject(),
            "joined", new JSONArray(), "transition", transition));
    }

    /**
     * After a membership change, a group that already had a context moves to the next one. When the
     * command carried the actor's proof for the current context, the new context names the change.
     */
    void membershipChanged(Conv g, String operationId, String actor, String action, String target, long revision, JSONObject protection) throws Exception {
        if (g.contexts.isEmpty() || g.current().isEmpty()) return;
        JSONObject current = g.contexts.get(g.contexts.size() - 1);
        JSONObject transition = null;
        if (protection != null && current.getString("contextId").equals(protection.optString("contextId"))
            && operationId.equals(protection.optString("operationId"))) {
            transition = o("contextId", current.getString("contextId"), "operationId", operationId, "actor", actor,
                "action", action, "targetDeviceId", target, "revision", revision, "proof", protection.getString("proof"));
        }
        next(g, transition, actor);
    }
}
