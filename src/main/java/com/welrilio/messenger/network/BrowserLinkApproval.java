package com.welrilio.messenger.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the approval a browser receives: the account, its root key and the roster that admits the
 * device, AES-256-GCM under a key derived from the pairing secret with the commitment as
 * associated data. The result is base64url of nonce and ciphertext.
 */
public final class BrowserLinkApproval {
    private static final SecureRandom RANDOM = new SecureRandom();

    private BrowserLinkApproval() {}

    public static String seal(BrowserLinkQr.Review review, String owner, String server, String rootKey, long generation,
            String digest) {
        try {
            byte[] body = ("[" + BrowserLinkQr.quote("shumim-link-approval-v1") + "," + BrowserLinkQr.quote(review.qr.requestId)
                + "," + BrowserLinkQr.quote(review.deviceId) + "," + BrowserLinkQr.quote(review.identityKey) + ","
                + BrowserLinkQr.quote(owner) + "," + BrowserLinkQr.quote(server) + "," + BrowserLinkQr.quote(rootKey) + ","
                + generation + "," + BrowserLinkQr.quote(digest) + "]").getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(review.qr.secret, "HmacSHA256"));
            byte[] key = mac.doFinal("shumim-link-approval-v1".getBytes(StandardCharsets.UTF_8));
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(review.qr.commitment.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(body);
            return BrowserDeviceRoster.b64(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array());
        } catch (Exception e) {
            throw new IllegalStateException("link_approval_failed", e);
        }
    }
}
