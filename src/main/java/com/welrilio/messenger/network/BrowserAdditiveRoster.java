/*
 * verify walks a chain of signed rosters in order, checking each signature with the caller's
 * verifier and each link against the roster before it. The chain must start at the given original
 * generation and digest and end at the browser roster's generation and digest. On success the
 * result is built around the first roster in the chain, keeping only its devices that have not
 * expired at the given time. Every check in this class fails with IllegalArgumentException and
 * message backlog_proof_unavailable.
 */
package com.welrilio.messenger.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Verifies a signed roster chain from a known original generation up to the
 * current browser roster; each later generation only adds devices, and every
 * newly added device must be a browser. */
public final class BrowserAdditiveRoster {
    /**
     * The roster at originalGeneration, meaning the first chain entry rather than the latest.
     */
    public final BrowserDeviceRoster original;
    /**
     * True when the chain has more than one roster, that is, when the browser roster is newer than
     * the original.
     */
    public final boolean changed;
    /**
     * Devices of the original roster whose expiresAt is null or later than now; a device expiring
     * exactly at now is left out.
     */
    public final List<BrowserDeviceRoster.Device> active;

    private BrowserAdditiveRoster(BrowserDeviceRoster original, long now, boolean changed) {
        this.original = original;
        this.changed = changed;
        ArrayList<BrowserDeviceRoster.Device> live = new ArrayList<>();
        for (BrowserDeviceRoster.Device device : original.devices) {
            if (device.expiresAt == null || device.expiresAt > now) live.add(device);
        }
        active = Collections.unmodifiableList(live);
    }

    public static BrowserAdditiveRoster verify(List<BrowserDeviceRoster.Signed> chain,
                                               BrowserDeviceRoster browserRoster,
                                               long originalGeneration,
                                               String originalDigest,
                                               BrowserContactTrust.Verifier verifier,
                                               long now) {
        // The chain must hold 1 to 6 rosters, exactly one per generation from originalGeneration
        // to the browser roster's. With originalGeneration 3 and browser generation 5, it must
        // have 3 entries.
        if (chain == null || chain.isEmpty() || chain.size() > 6 ||
                originalGeneration < 1 || originalGeneration >= 9_007_199_254_740_991L ||
                !BrowserDeviceRoster.isHash(originalDigest) || now < 0 ||
                now >= 9_007_199_254_740_991L ||
                chain.size() != browserRoster.generation - originalGeneration + 1) {
            throw rejected();
        }
        BrowserDeviceRoster.Signed[] signed = chain.toArray(new BrowserDeviceRoster.Signed[0]);
        BrowserDeviceRoster previous = null;
        BrowserDeviceRoster anchor = null;
        for (BrowserDeviceRoster.Signed item : signed) {
            BrowserDeviceRoster roster = item.body;
            // Every entry must share the browser roster's server, account and root key, so the
            // whole chain is checked under one root key.
            if (!roster.server.equals(browserRoster.server) ||
                    !roster.accountId.equals(browserRoster.accountId) ||
                    !roster.rootKey.equals(browserRoster.rootKey)) throw rejected();
            // The signature check runs before any link is compared. The root key and signature are
            // decoded as URL-safe Base64, and malformed text throws from the decoder.
            verifier.roster(
                    roster.binding(),
                    java.util.Base64.getUrlDecoder().decode(roster.rootKey),
                    java.util.Base64.getUrlDecoder().decode(item.signature)
            );
            if (previous == null) {
                // The first entry must be the known original, matching both generation and digest.
                if (roster.generation != originalGeneration ||
                        !roster.digest.equals(originalDigest)) throw rejected();
            } else {
                // Each later entry must be the next generation, name the previous digest as its
                // predecessor, and list strictly more devices.
                if (roster.generation != previous.generation + 1 ||
                        !Objects.equals(roster.previous, previous.digest) ||
                        roster.devices.size() <= previous.devices.size()) throw rejected();
                // Every earlier device must reappear with the same id, key, kind and expiry, so no
                // device is dropped or altered.
                for (BrowserDeviceRoster.Device device : previous.devices) {
                    if (roster.devices.stream()
                            .noneMatch(candidate -> same(candidate, device))) throw rejected();
                }
                // A device whose id is new must have kind browser. For example, going from [A
                // phone] to [A phone, B browser] passes, while a new B of any other kind throws.
                for (BrowserDeviceRoster.Device device : roster.devices) {
                    boolean inherited = previous.devices.stream()
                            .anyMatch(candidate -> candidate.id.equals(device.id));
                    if (!inherited && !device.kind.equals("browser")) throw rejected();
                }
            }
            // anchor stays on the first roster, which the result is built from.
            if (anchor == null) anchor = roster;
            previous = roster;
        }
        // The last entry must be the browser roster itself, matched by generation and digest.
        if (previous.generation != browserRoster.generation ||
                !previous.digest.equals(browserRoster.digest)) throw rejected();
        return new BrowserAdditiveRoster(anchor, now, signed.length > 1);
    }

    private static boolean same(BrowserDeviceRoster.Device left,
                                BrowserDeviceRoster.Device right) {
        return left.id.equals(right.id) && left.key.equals(right.key) &&
                left.kind.equals(right.kind) &&
                Objects.equals(left.expiresAt, right.expiresAt);
    }

    private static IllegalArgumentException rejected() {
        return new IllegalArgumentException("backlog_proof_unavailable");
    }
}
