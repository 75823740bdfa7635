package com.welrilio.messenger.mlslab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Messages between this primary device and the account's linked devices. A Policy fixes who may
 * take part in one device context: its members and their keys, checked against the signed
 * rosters before any message is sealed or opened.
 */
public final class PrimaryDeviceMessages {
    private PrimaryDeviceMessages() {}

    public static final class Member {
        public final String id, accountId, key;
        public final Long expiresAt;

        public Member(String id, String accountId, String key, Long expiresAt) {
            this.id = id;
            this.accountId = accountId;
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

    /** digest is the digest of the context descriptor the policy was authorized for. */
    public static final class Policy {
        public final String contextId, conversationId, digest, selfId, leader;
        public final boolean selfChat, groupChat;
        public final long retainUntil;
        public final List<Member> members;

        public Policy(String contextId, String conversationId, String digest, String selfId, String leader,
                boolean selfChat, boolean groupChat, long retainUntil, List<Member> members) {
            this.contextId = contextId;
            this.conversationId = conversationId;
            this.digest = digest;
            this.selfId = selfId;
            this.leader = leader;
            this.selfChat = selfChat;
            this.groupChat = groupChat;
            this.retainUntil = retainUntil;
            this.members = Collections.unmodifiableList(new ArrayList<>(members));
        }
    }
}
