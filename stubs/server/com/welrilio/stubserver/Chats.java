// Stand-in for the app's messaging server: contacts, direct chats, groups (members, events,
// commands), social operations, ordered messages and encrypted media, all relayed opaquely.
// Written from the app's client code; state is in memory only.
package com.welrilio.stubserver;

import static com.welrilio.stubserver.StubServer.fail;
import static com.welrilio.stubserver.StubServer.iso;
import static com.welrilio.stubserver.StubServer.now;
import static com.welrilio.stubserver.StubServer.o;
import static com.welrilio.stubserver.StubServer.str;

import com.welrilio.stubserver.StubServer.Device;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class Chats {
    static final int MEDIA_LIMIT = 64 << 20;
    static final int PAYLOAD_LIMIT = 256 << 10;

    static final class Contact {
        final String a, b;
        String status = "none", requestedBy, conversationId;
        long revision;
        Contact(String a, String b) { this.a = a; this.b = b; }
        String other(String id) { return id.equals(a) ? b : a; }
    }

    static final class Member {
        final String id;
        String role;
        long joinedPosition, after, until = Long.MAX_VALUE;
        Member(String id, String role, long joinedPosition, long after) { this.id = id; this.role = role; this.joinedPosition = joinedPosition; this.after = after; }
        boolean active() { return until == Long.MAX_VALUE; }
    }

    static final class Conv {
        final String id, kind;
        String title, avatar = "team", a, b;
        boolean closed;
        long revision = 1, created = now(), activity = created, eventPos;
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, Member> members = new LinkedHashMap<>(); // current and former members
        final List<JSONObject> events = new ArrayList<>();
        final Map<String, Long> deleted = new HashMap<>();
        final Set<String> hidden = new HashSet<>();
        JSONObject direct; // direct chats: the current encryption context
        final List<JSONObject> contexts = new ArrayList<>(); // groups: every encryption context, oldest first
        Conv(String id, String kind) { this.id = id; this.kind = kind; }
        boolean group() { return kind.equals("group"); }
        List<Member> current() {
            List<Member> list = new ArrayList<>();
            for (Member m : members.values()) if (m.active()) list.add(m);
            return list;
        }
    }

    static final class Media {
        String owner, conversation;
        byte[] bytes;
        long expires;
        final Set<String> received = new HashSet<>();
    }

    private final StubServer s;
    final Map<String, Contact> contacts = new HashMap<>();
    final Map<String, Conv> conversations = new LinkedHashMap<>();
    final Map<String, Media> media = new HashMap<>();

    Chats(StubServer s) { this.s = s; }

    Contact contact(String x, String y, boolean create) {
        String key = x.compareTo(y) < 0 ? x + "|" + y : y + "|" + x;
        Contact c = contacts.get(key);
        if (c == null && create) contacts.put(key, c = new Contact(x, y));
        return c;
    }

    /** Confirms the contact; the first time, their direct chat opens. */
    private Contact accept(Contact c) {
        c.status = "accepted";
        c.revision++;
        if (c.conversationId == null) {
            Conv direct = new Conv(StubServer.uuid(), "direct");
            direct.a = c.a;
            direct.b = c.b;
            conversations.put(c.conversationId = direct.id, direct);
        }
        return c;
    }

    void connect(Device inviter, Device invited) { accept(contact(inviter.id, invited.id, true)).requestedBy = inviter.id; }

    boolean connected(Device me, String id) { return confirmed(contact(me.id, id, false)); }

    private boolean confirmed(Contact c) {
        return c != null && c.status.equals("accepted") && !s.devices.get(c.a).revoked && !s.devices.get(c.b).revoked;
    }

    private JSONObject contactJson(Device me, Contact c) throws Exception {
        JSONObject json = s.participant(s.devices.get(c.other(me.id)));
        if (!c.status.equals("accepted")) json.remove("mood");
        return json.put("status", c.status).put("revision", c.revision).put("requestedBy", c.requestedBy)
            .put("conversationId", c.conversationId);
    }

    JSONArray contacts(Device me) throws Exception {
        JSONArray list = new JSONArray();
        for (Contact c : contacts.values())
            if (!c.status.equals("none") && (c.a.equals(me.id) || c.b.equals(me.id))) list.put(contactJson(me, c));
        return list;
    }

    JSONArray conversations(Device me) throws Exception {
        JSONArray list = new JSONArray();
        for (Conv c : conversations.values()) {
            JSONObject json = o("conversationId", c.id, "kind", c.kind, "createdAt", iso(c.created),
                "lastActivityAt", iso(c.activity), "hidden", c.hidden.contains(me.id), "deletedThrough", c.deleted.getOrDefault(me.id, 0L));
            if (c.group()) {
                Member m = c.members.get(me.id);
                if (m == null) continue;
                json.put("title", c.title).put("avatarId", c.avatar).put("closed", c.closed).put("revision", c.revision)
                    .put("joinedPosition", m.joinedPosition).put("role", m.active() ? m.role : null)
                    .put("canSend", m.active() && !c.closed);
            } else {
                if (!me.id.equals(c.a) && !me.id.equals(c.b)) continue;
                Contact k = contact(c.a, c.b, false);
                json.put("peer", s.participant(s.devices.get(k.other(me.id)))).put("revision", k.revision)
                    .put("canSend", confirmed(k)).put("closed", false);
            }
            JSONObject last = null;
            for (JSONObject m : c.messages) if (visible(c, me.id, m)) last = m;
            if (last != null) json.put("lastMessage", o("sequence", last.getLong("sequence"), "senderDeviceId",
                last.getString("senderDeviceId"), "payload", last.getString("payload"), "receivedAt", last.getString("receivedAt")));
            list.put(json);
        }
        return list;
    }

    private boolean visible(Conv c, String viewer, JSONObject m) {
        long seq = m.optLong("sequence");
        Member member = c.members.get(viewer);
        return seq > c.deleted.getOrDefault(viewer, 0L) && (!c.group() || member != null && seq > member.after && seq <= member.until);
    }

    /** Every device that has or had a place in the conversation. */
    Set<String> parties(Conv c) {
        Set<String> ids = new LinkedHashSet<>();
        if (c.group()) ids.addAll(c.members.keySet()); else { ids.add(c.a); ids.add(c.b); }
        return ids;
    }

    /** The conversation at /v2/{direct|groups}/{id}, if the caller is or was in it. */
    Conv conversation(Device me, String kind, String id) {
        Conv c = conversations.get(id);
        boolean party = c != null && (kind.equals("groups") ? c.group() && c.members.containsKey(me.id)
            : kind.equals("direct") && !c.group() && (me.id.equals(c.a) || me.id.equals(c.b)));
        if (!party) throw fail(404, "conversation_access_denied");
        return c;
    }

    static long lastSeq(Conv c) { return c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).optLong("sequence"); }

    private static JSONObject find(Conv c, String client, String sender) {
        for (JSONObject m : c.messages)
            if (m.optString("clientMessageId").equals(client) && (sender == null || m.optString("senderDeviceId").equals(sender))) return m;
        return null;
    }

    /** Up to limit (at most 100) items whose key is past "after", and the key of the last one as nextCursor. */
    JSONObject page(String name, List<JSONObject> items, String key, Map<String, String> query, Conv c, String viewer) throws Exception {
        long after = Long.parseLong(query.getOrDefault("after", "0")), cursor = after;
        int limit = Math.min(100, Integer.parseInt(query.getOrDefault("limit", "100")));
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            if (list.length() >= limit) break;
            if (item.getLong(key) > after && (c == null || visible(c, viewer, item))) { list.put(item); cursor = item.getLong(key); }
        }
        return o(name, list, "nextCursor", cursor);
    }

    JSONObject post(Device me, String kind, String id, JSONObject body) throws Exception {
        Conv c = conversation(me, kind, id);
        String client = body.getString("clientMessageId"), type = body.getString("payloadType"), payload = body.getString("payload");
        JSONObject m = find(c, client, me.id);
        if (m != null) return o("message", m); // a repeated post is not stored twice
        if (!type.equals("e2ee-v1") && !type.equals("prototype-plaintext")) throw fail(400, "invalid_payload_type");
        if (payload.length() > PAYLOAD_LIMIT) throw fail(413, type.equals("e2ee-v1") ? "encrypted_message_too_large" : "message_too_large");
        if (c.group()) {
            Member member = c.members.get(me.id);
            if (!member.active()) throw fail(403, "group_membership_required");
            if (c.closed) throw fail(409, "group_closed");
            if (body.getLong("joinedPosition") != member.joinedPosition) throw fail(409, "membership_changed");
        } else {
            Contact k = contact(c.a, c.b, false);
            if (!confirmed(k)) throw fail(403, "confirmed_contact_required");
            if (body.getLong("contactRevision") != k.revision) throw fail(409, "contact_changed");
        }
        String reply = str(body, "replyToClientMessageId");
        if (reply != null && (find(c, reply, null) == null || type.equals("e2ee-v1"))) throw fail(409, "invalid_reply_target");
        for (String target : new String[]{str(body, "editOf"), str(body, "deleteOf")})
            if (target != null && find(c, target, me.id) == null) throw fail(409, "invalid_message_target");
        c.activity = now();
        c.messages.add(m = o("sequence", ++s.sequence, "clientMessageId", client, "senderDeviceId", me.id,
            "conversationId", c.id, "payload", payload, "payloadType", type, "receivedAt", iso(c.activity),
            "replyToClientMessageId", reply, "editOf", str(body, "editOf"), "deleteOf", str(body, "deleteOf")));
        if (c.group()) event(c, "message", me.id, null, null).put("clientMessageId", client);
        else c.hidden.clear();
        s.touch(parties(c));
        return o("message", m);
    }

    JSONObject page(Device me, String kind, String id, Map<String, String> query) throws Exception {
        return page("messages", conversation(me, kind, id).messages, "sequence", query, conversation(me, kind, id), me.id);
    }

    JSONObject outgoing(Device me, String kind, String id, String client) throws Exception {
        JSONObject m = find(conversation(me, kind, id), client, me.id);
        return o("message", m == null ? JSONObject.NULL : m);
    }

    JSONObject members(Device me, String id) throws Exception {
        Conv g = conversation(me, "groups", id);
        JSONArray list = new JSONArray();
        for (Member m : g.current())
            list.put(s.participant(s.devices.get(m.id)).put("role", m.role).put("joinedPosition", m.joinedPosition));
        return o("members", list);
    }

    JSONObject events(Device me, String id, Map<String, String> query) throws Exception {
        return page("events", conversation(me, "groups", id).events, "position", query, null, null);
    }

    /** Appends a group event; a null actor marks a change the server made by itself. */
    private JSONObject event(Conv g, String kind, String actor, String target, JSONObject details) throws Exception {
        JSONObject e = o("position", ++g.eventPos, "kind", kind, "createdAt", iso(now()), "details", details);
        for (String[] role : new String[][]{{"actor", actor}, {"target", target}}) {
            Device d = role[1] == null ? null : s.devices.get(role[1]);
            if (d == null) continue;
            e.put(role[0] + "DeviceId", d.id);
            if (!kind.equals("message")) e.put(role[0] + "Name", d.name).put(role[0] + "AvatarId", d.avatar);
        }
        if (actor == null) e.put("details", (details == null ? new JSONObject() : details).put("automatic", true));
        g.events.add(e);
        return e;
    }

    /** POST /v2/social/operations and /v2/shum-number/requests; an operation id already done answers as before. */
    JSONObject operation(Device me, JSONObject body) throws Exception {
        String op = body.getString("operationId");
        JSONObject result = me.ops.get(op), command = body.optJSONObject("command");
        if (result != null) return result;
        if (command == null) command = o("kind", "contact", "action", "request", "revision", body.getLong("revision"),
            "peerDeviceId", s.accounts.findable(me, body.getString("number")).id);
        switch (command.optString("kind")) {
            case "contact": result = contactCommand(me, command); break;
            case "create": result = create(me, command); break;
            case "group": result = group(me, op, command); break;
            case "delete": result = delete(me, command); break;
            case "shumnumber": result = s.accounts.probe(me, command); break;
            default: throw fail(400, "unsupported_command");
        }
        me.ops.put(op, result);
        return result;
    }

    private JSONObject contactCommand(Device me, JSONObject command) throws Exception {
        String action = command.getString("action"), peerId = command.getString("peerDeviceId").toLowerCase(Locale.ROOT);
        if (peerId.equals(me.id)) throw fail(409, "self_contact_not_allowed");
        Device peer = s.devices.get(peerId);
        if (peer == null || peer.revoked) throw fail(409, "contact_target_unavailable");
        Contact c = contact(me.id, peerId, true);
        if (command.has("revision") && command.getLong("revision") != c.revision) throw fail(409, "contact_changed");
        boolean incoming = c.status.equals("pending") && peerId.equals(c.requestedBy);
        switch (action) {
            case "request":
                if (c.status.equals("accepted") || c.status.equals("pending") && !incoming) throw fail(409, "contact_request_exists");
                if (incoming) accept(c);
                else if (peer.blocks.contains(me.id)) throw fail(409, "contact_target_unavailable");
                else { c.status = "pending"; c.requestedBy = me.id; c.revision++; }
                break;
            case "accept":
                if (!incoming) throw fail(409, "incoming_request_required");
                accept(c);
                break;
            case "remove":
                if (!c.status.matches("accepted|pending")) throw fail(409, "contact_changed");
                c.status = "removed";
                c.revision++;
                break;
            default: throw fail(400, "unsupported_command");
        }
        s.touch(me.id, peerId);
        return o("contact", contactJson(me, c));
    }

    /** {kind:"create", title, avatarId?, memberDeviceIds:[...]}: the caller owns the new group. */
    private JSONObject create(Device me, JSONObject command) throws Exception {
        JSONArray ids = command.getJSONArray("memberDeviceIds");
        if (ids.length() + 1 > 100) throw fail(409, "group_member_limit");
        Conv g = new Conv(StubServer.uuid(), "group");
        g.title = title(command);
        String avatar = str(command, "avatarId");
        if (avatar != null && !avatar.isBlank()) g.avatar = avatar;
        g.members.put(me.id, new Member(me.id, "owner", g.revision, s.sequence));
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i).toLowerCase(Locale.ROOT);
            if (id.equals(me.id)) continue;
            if (!confirmed(contact(me.id, id, false))) throw fail(409, "contact_not_accepted");
            g.members.put(id, new Member(id, "member", g.revision, s.sequence));
        }
        conversations.put(g.id, g);
        event(g, "created", me.id, null, null);
        for (Member m : g.current()) if (!m.id.equals(me.id)) event(g, "joined", me.id, m.id, null);
        s.touch(parties(g));
        return o("conversationId", g.id, "revision", g.revision);
    }

    /** {kind:"group", conversationId, revision, action, targetDeviceId?, protection?, title?, avatarId?, role?}. */
    private JSONObject group(Device me, String op, JSONObject command) throws Exception {
        Conv g = conversations.get(command.getString("conversationId"));
        Member m = g == null || !g.group() ? null : g.members.get(me.id);
        if (m == null || !m.active()) throw fail(403, "group_membership_required");
        if (g.closed) throw fail(409, "group_closed");
        long revision = command.getLong("revision");
        if (revision != g.revision) throw fail(409, "group_changed");
        String action = command.getString("action");
        String targetId = action.equals("leave") ? me.id : str(command, "targetDeviceId");
        if (targetId != null) targetId = targetId.toLowerCase(Locale.ROOT);
        Member target = targetId == null ? null : g.members.get(targetId);
        boolean owner = m.role.equals("owner"), admin = owner || m.role.equals("admin");
        if (action.matches("add|remove|rename|avatar") && !admin) throw fail(403, "group_admin_required");
        if (action.matches("role|transfer|close") && !owner) throw fail(403, "group_owner_required");
        if (action.matches("add|remove|role|transfer") && me.id.equals(targetId)) throw fail(409, "use_leave_for_self");
        if (action.matches("remove|role|transfer") && (target == null || !target.active())) throw fail(404, "group_member_not_found");
        switch (action) {
            case "add":
                if (targetId == null || target != null && target.active()) throw fail(409, "group_changed");
                if (!confirmed(contact(me.id, targetId, false))) throw fail(409, "contact_not_accepted");
                if (g.current().size() >= 100) throw fail(409, "group_member_limit");
                g.members.put(targetId, new Member(targetId, "member", g.revision + 1, s.sequence));
                event(g, "joined", me.id, targetId, null);
                break;
            case "remove":
                if (target.role.equals("owner")) throw fail(409, "use_ownership_transfer");
                if (!owner && target.role.equals("admin")) throw fail(403, "group_owner_required");
                target.until = s.sequence;
                event(g, "removed", me.id, targetId, null);
                break;
            case "leave":
                if (owner) throw fail(409, "transfer_ownership_or_close_required");
                m.until = s.sequence;
                event(g, "left", me.id, null, null);
                break;
            case "role":
                String role = command.getString("role");
                if (!role.matches("admin|member") || target.role.equals("owner")) throw fail(409, "group_action_not_allowed");
                target.role = role;
                event(g, "role", me.id, targetId, o("role", role));
                break;
            case "transfer":
                target.role = "owner"; m.role = "admin";
                event(g, "transferred", me.id, targetId, null);
                break;
            case "rename":
                event(g, "renamed", me.id, null, o("title", g.title = title(command)));
                break;
            case "avatar":
                g.avatar = command.getString("avatarId");
                event(g, "avatar", me.id, null, null);
                break;
            case "close":
                g.closed = true;
                event(g, "closed", me.id, null, null);
                break;
            default: throw fail(400, "group_action_not_allowed");
        }
        g.revision++;
        if (action.matches("add|remove|leave")) s.keys.membershipChanged(g, op, me.id, action, targetId, revision, command.optJSONObject("protection"));
        s.touch(parties(g));
        return o("conversationId", g.id, "revision", g.revision);
    }

    private static String title(JSONObject command) throws Exception {
        String title = command.getString("title").trim();
        if (title.isEmpty() || title.length() > 80) throw fail(400, "invalid_group_title");
        return title;
    }

    /** Hides a chat's history for the caller only; a group must be left or closed first. */
    private JSONObject delete(Device me, JSONObject command) throws Exception {
        String id = command.getString("conversationId");
        Conv c = conversations.get(id);
        if (c == null) throw fail(404, "conversation_access_denied");
        c = conversation(me, c.group() ? "groups" : "direct", id);
        Member m = c.members.get(me.id);
        if (c.group() && m.active() && !c.closed) throw fail(409, "leave_group_before_deleting");
        long through = Math.max(1, s.sequence);
        c.deleted.put(me.id, through);
        c.hidden.add(me.id);
        s.touch(me.id);
        return o("conversationId", id, "deletedThrough", through);
    }

    /** A revoked device leaves its groups; an owner's group passes on, or closes when nobody is left. */
    void leaveAll(Device gone) throws Exception {
        for (Conv g : conversations.values()) {
            Member m = g.group() ? g.members.get(gone.id) : null;
            if (m == null || !m.active()) continue;
            m.until = s.sequence;
            event(g, "removed", null, gone.id, null);
            List<Member> left = g.current();
            if (left.isEmpty()) { g.closed = true; event(g, "closed", null, null, null); }
            else if (m.role.equals("owner")) { left.get(0).role = "owner"; event(g, "transferred", null, left.get(0).id, null); }
            g.revision++;
            if (!g.closed) s.keys.membershipChanged(g, null, null, "remove", gone.id, g.revision - 1, null);
        }
    }

    private boolean party(Device me, Conv c) {
        Member m = c == null ? null : c.members.get(me.id);
        return c != null && (c.group() ? m != null && m.active() : confirmed(contact(c.a, c.b, false)) && parties(c).contains(me.id));
    }

    JSONObject putMedia(Device me, String id, Map<String, String> query, byte[] bytes) throws Exception {
        Conv c = conversations.get(query.getOrDefault("conversationId", ""));
        if (!party(me, c)) throw fail(403, "conversation_access_denied");
        Media x = media.get(id);
        if (x != null && !x.owner.equals(me.id)) throw fail(409, "media_id_conflict");
        if (bytes.length > MEDIA_LIMIT) throw fail(413, "media_too_large");
        if (x == null) media.put(id, x = new Media());
        x.owner = me.id;
        x.conversation = c.id;
        x.bytes = bytes;
        x.expires = now() + 7 * 86_400_000L;
        return o("id", id, "expiresAt", x.expires);
    }

    private Media media(Device me, String id) {
        Media x = media.get(id);
        if (x == null) throw fail(404, "media_not_found");
        if (x.expires <= now()) { media.remove(id); throw fail(410, "media_expired"); }
        if (!party(me, conversations.get(x.conversation))) throw fail(403, "conversation_access_denied");
        return x;
    }

    byte[] getMedia(Device me, String id) { return media(me, id).bytes; }

    /** Marks the media received; once every other party has it, it is dropped. */
    JSONObject mediaReceived(Device me, String id) throws Exception {
        Media x = media(me, id);
        x.received.add(me.id);
        Conv c = conversations.get(x.conversation);
        Set<String> waiting = new HashSet<>();
        for (String p : parties(c)) if (!c.group() || c.members.get(p).active()) waiting.add(p);
        waiting.remove(x.owner);
        waiting.removeAll(x.received);
        if (waiting.isEmpty()) media.remove(id);
        return new JSONObject();
    }

    JSONObject deleteMedia(Device me, String id) throws Exception {
        Media x = media.get(id);
        if (x == null) throw fail(404, "media_not_found");
        if (!x.owner.equals(me.id)) throw fail(403, "media_owner_required");
        media.remove(id);
        return new JSONObject();
    }
}
