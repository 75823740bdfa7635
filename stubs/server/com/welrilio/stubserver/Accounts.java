// Stand-in for the app's messaging server: devices and their credentials, invites, own profile
// (name, avatar, mood), participant revocation, device migration, push tokens, presence, shum
// numbers and account recovery. Written from the app's client code; state is in memory only.
package com.welrilio.stubserver;

import static com.welrilio.stubserver.StubServer.fail;
import static com.welrilio.stubserver.StubServer.iso;
import static com.welrilio.stubserver.StubServer.now;
import static com.welrilio.stubserver.StubServer.o;
import static com.welrilio.stubserver.StubServer.str;

import com.welrilio.stubserver.StubServer.Device;
import com.welrilio.stubserver.StubServer.Invite;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    private final StubServer s;

    Accounts(StubServer s) { this.s = s; }

    String newInvite(String creator, boolean canInvite) {
        String code;
        do code = StubServer.code(8); while (s.invites.containsKey(code) || code.equals(s.bootstrapInvite));
        s.invites.put(code, new Invite(creator, canInvite, now() + 7 * 86_400_000L));
        return code;
    }

    JSONObject createInvite(Device me, JSONObject body) throws Exception {
        if (!me.canInvite) throw fail(403, "invite_not_allowed");
        String code = newInvite(me.id, body.optBoolean("canInvite") && me.canInvite);
        return o("code", code, "expiresAt", iso(s.invites.get(code).expires));
    }

    /** v1 issues a secret; v2 keeps the one the device proposed. */
    JSONObject redeem(JSONObject body, boolean v2) throws Exception {
        String code = body.getString("code").trim().toUpperCase(Locale.ROOT);
        String name = validName(body.getString("displayName"));
        String avatar = body.getString("avatarId");
        String id = body.getString("deviceId").toLowerCase(Locale.ROOT);
        String secret = v2 ? body.getString("secret") : StubServer.newSecret();
        if (!StubServer.DEVICE_ID.matcher(id).matches()) throw fail(400, "invalid_device_id");
        if (!StubServer.SECRET.matcher(secret).matches()) throw fail(400, "invalid_secret");
        boolean bootstrap = code.equals(s.bootstrapInvite);
        Invite invite = s.invites.get(code);
        if (!bootstrap && (invite == null || invite.used || invite.expires <= now())) throw fail(400, "invalid_invite");
        if (s.devices.containsKey(id)) throw fail(409, "device_exists");
        Device d = new Device(id);
        d.secret = secret; d.name = name; d.avatar = avatar;
        d.role = bootstrap ? "owner" : "member";
        d.canInvite = bootstrap || invite.canInvite;
        do d.number = String.valueOf(100_000_000 + StubServer.RANDOM.nextInt(900_000_000));
        while (byNumber(d.number) != null);
        s.devices.put(id, d);
        if (!bootstrap) {
            invite.used = true;
            Device inviter = invite.creator == null ? null : s.devices.get(invite.creator);
            // The one who invited and the new device start as confirmed contacts with a direct chat.
            if (inviter != null && !inviter.revoked) s.chats.connect(inviter, d);
        }
        s.touchAll();
        return o("credential", o("deviceId", id, "secret", secret),
            "participant", o("deviceId", id, "displayName", name, "avatarId", avatar));
    }

    JSONObject migrate(JSONObject body, boolean v2) throws Exception {
        String id = body.getString("deviceId").toLowerCase(Locale.ROOT);
        String code = body.getString("code").trim().toUpperCase(Locale.ROOT).replaceAll("\\s", "");
        String proposed = v2 ? body.getString("secret") : null;
        if (proposed != null && !StubServer.SECRET.matcher(proposed).matches()) throw fail(400, "invalid_secret");
        String[] entry = s.migrationCodes.get(code);
        Device d = s.devices.get(id);
        boolean valid = entry != null && entry[0].equals(id) && Long.parseLong(entry[1]) > now() && d != null && !d.revoked
            && (entry[2] == null || entry[2].equals(proposed)); // a used code only answers a repeat of the same v2 request
        if (!valid) throw fail(400, "invalid_migration_code");
        if (entry[2] == null) {
            d.secret = proposed != null ? proposed : StubServer.newSecret();
            entry[2] = proposed != null ? proposed : "";
            s.touch(id);
        }
        return o("credential", o("deviceId", id, "secret", d.secret));
    }

    JSONObject me(Device me) throws Exception {
        return o("participant", s.participant(me), "profileMood", 1, "shumNumber", 1, "shumNumberOwn", ownNumber(me));
    }

    JSONObject mood(Device me, JSONObject body) throws Exception {
        String mood = str(body, "moodId");
        if (mood != null && (mood.isBlank() || mood.length() > 64)) throw fail(400, "invalid_mood");
        me.moodId = mood;
        me.moodUntil = now() + 86_400_000L;
        s.touchAll();
        return o("mood", mood == null ? JSONObject.NULL : o("id", mood, "expiresAt", iso(me.moodUntil)));
    }

    /** PUT /v1/participants/{own id}/name or /avatar. */
    JSONObject profile(Device me, String id, String field, JSONObject body) throws Exception {
        if (!id.equalsIgnoreCase(me.id)) throw fail(403, "owner_required");
        if (field.equals("name")) me.name = validName(body.getString("displayName"));
        else me.avatar = body.getString("avatarId");
        s.touchAll();
        return o("participant", s.participant(me));
    }

    /** The node owner revokes a device: it loses access and leaves its groups. */
    JSONObject revoke(Device me, String id) throws Exception {
        if (!"owner".equals(me.role)) throw fail(403, "owner_required");
        Device target = s.devices.get(id.toLowerCase(Locale.ROOT));
        if (target == null) throw fail(404, "participant_not_found");
        if ("owner".equals(target.role)) throw fail(409, "owner_cannot_be_revoked");
        if (target.revoked) throw fail(409, "device_revoked");
        target.revoked = true;
        s.chats.leaveAll(target);
        s.touchAll();
        return o("participant", s.participant(target));
    }

    JSONObject pushToken(Device me, JSONObject body) throws Exception {
        me.pushToken = body.getString("token");
        return o("registered", true);
    }

    JSONObject presence(Device me, JSONObject body) throws Exception {
        me.sessions.put(body.getString("sessionId"), body.getBoolean("online"));
        me.lastSeen = now();
        return presenceJson(me);
    }

    JSONObject presenceOf(Device me, String id) throws Exception {
        Device peer = s.devices.get(id.toLowerCase(Locale.ROOT));
        if (peer == null) throw fail(404, "participant_not_found");
        if (peer != me && !s.chats.connected(me, peer.id)) throw fail(403, "confirmed_contact_required");
        return presenceJson(peer);
    }

    /** Online while any session last said so within 75 s (the app repeats every 30 s). */
    private JSONObject presenceJson(Device d) throws Exception {
        boolean online = !d.revoked && now() - d.lastSeen < 75_000 && d.sessions.containsValue(true);
        return o("presence", o("online", online, "lastSeenAt", d.lastSeen == 0 ? null : iso(d.lastSeen)));
    }

    JSONObject ownNumber(Device me) throws Exception { return o("number", me.number, "discoverable", me.discoverable); }

    Device byNumber(String number) {
        for (Device d : s.devices.values()) if (d.number.equals(number)) return d;
        return null;
    }

    /** The device a number leads to, if it may be found by me. */
    Device findable(Device me, String value) {
        String number = value.trim().replaceAll("[ \u00a0\u202f]", "");
        if (!number.matches("[0-9]{9}") || number.equals("000000000")) throw fail(400, "invalid_shum_number");
        Device d = byNumber(number);
        if (d == me) throw fail(409, "self_contact_not_allowed");
        if (d == null || d.revoked || !d.discoverable || d.blocks.contains(me.id)) throw fail(404, "shum_number_not_found");
        return d;
    }

    JSONObject search(Device me, JSONObject body) throws Exception {
        Device d = findable(me, body.getString("number"));
        Chats.Contact c = s.chats.contact(me.id, d.id, false);
        return o("profile", o("number", d.number, "deviceId", d.id, "displayName", d.name, "avatarId", d.avatar,
            "status", c == null || c.status.equals("none") ? null : c.status, "revision", c == null ? 0 : c.revision,
            "requestedBy", c == null ? null : c.requestedBy));
    }

    /**
     * {kind:"shumnumber", action:"search", peerDeviceId, searchReference (the caller's own number), baseRevision}:
     * whether the peer can still be reached at the contact revision the caller saw.
     */
    JSONObject probe(Device me, JSONObject command) throws Exception {
        if (!command.getString("action").equals("search")) throw fail(400, "unsupported_command");
        if (!me.number.equals(command.getString("searchReference"))) throw fail(409, "shum_number_unavailable");
        Device peer = s.devices.get(command.getString("peerDeviceId").toLowerCase(Locale.ROOT));
        if (peer == me) throw fail(409, "self_contact_not_allowed");
        if (peer == null || peer.revoked || peer.blocks.contains(me.id)) throw fail(409, "contact_target_unavailable");
        Chats.Contact c = s.chats.contact(me.id, peer.id, false);
        if (command.getLong("baseRevision") != (c == null ? 0 : c.revision)) throw fail(409, "contact_changed");
        return o("peerDeviceId", peer.id, "state", "available");
    }

    JSONObject blocks(Device me) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : me.blocks) {
            Device d = s.devices.get(id);
            list.put(o("deviceId", d.id, "displayName", d.name, "avatarId", d.avatar));
        }
        return o("blocks", list);
    }

    JSONObject block(Device me, JSONObject body) throws Exception {
        String id = body.getString("peerDeviceId").toLowerCase(Locale.ROOT);
        if (!s.devices.containsKey(id) || id.equals(me.id)) throw fail(404, "participant_not_found");
        boolean blocked = body.getBoolean("blocked");
        if (blocked) me.blocks.add(id); else me.blocks.remove(id);
        s.touch(me.id);
        return o("peerDeviceId", id, "blocked", blocked);
    }

    JSONObject privacy(Device me, JSONObject body) throws Exception {
        me.discoverable = body.getBoolean("discoverable");
        s.touch(me.id);
        return o("discoverable", me.discoverable);
    }

    /** Stores a new code hash when the caller saw the current revision; a repeat of the same operation gets the same answer. */
    JSONObject setUpRecovery(Device me, JSONObject body) throws Exception {
        String op = body.getString("operationId"), hash = body.getString("codeHash");
        if (!hash.matches("[0-9a-f]{64}")) throw fail(400, "invalid_request");
        boolean repeat = op.equals(me.recoveryOp) && hash.equals(me.recoveryHash) && body.getLong("revision") == me.recoveryRevision - 1;
        if (!repeat) {
            if (body.getLong("revision") != me.recoveryRevision) throw fail(409, "recovery_changed");
            me.recoveryHash = hash; me.recoveryOp = op;
            me.recoveryRevision++;
        }
        return o("revision", me.recoveryRevision, "enabled", true);
    }

    /** A valid recovery code gives the account a new secret (the old credential stops working) and a new code hash. */
    JSONObject recover(JSONObject body) throws Exception {
        String op = body.getString("operationId"), number = body.getString("number"), code = body.getString("code");
        String secret = body.getString("newSecret"), hash = body.getString("newCodeHash");
        if (!StubServer.SECRET.matcher(secret).matches() || !hash.matches("[0-9a-f]{64}")) throw fail(400, "invalid_request");
        Device d = byNumber(number);
        if (d != null && op.equals(d.recoveryOp) && d.recoveryReply != null && secret.equals(d.secret)) return d.recoveryReply;
        String verifier = StubServer.sha256Hex("shumim-account-recovery-v1\n" + number + "\n" + code.replaceFirst("^SHUM1-", ""));
        if (d == null || d.revoked || d.recoveryRevision == 0 || !verifier.equals(d.recoveryHash)) throw fail(400, "invalid_recovery");
        d.secret = secret; d.recoveryHash = hash; d.recoveryOp = op;
        d.recoveryRevision++;
        d.recoveryReply = o("revision", d.recoveryRevision, "number", d.number,
            "participant", o("deviceId", d.id, "displayName", d.name, "avatarId", d.avatar),
            "resumeAfterSequence", s.sequence);
        s.touch(d.id);
        return d.recoveryReply;
    }

    static String validName(String name) {
        if (name.isBlank() || name.length() > 40 || name.contains("\n") || name.contains("\r")) throw fail(400, "invalid_display_name");
        return name;
    }
}
