package com.welrilio.messenger.mlslab;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM under a derived 32-byte key with the binding as associated data. The wire is the
 * 12-byte nonce followed by the ciphertext and its 16-byte tag, 28 bytes more than the payload.
 */
final class CallCipher {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CallCipher() {}

    static byte[] seal(byte[] key, byte[] binding, byte[] payload) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, binding, nonce).doFinal(payload);
        return ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
    }

    static byte[] open(byte[] key, byte[] binding, byte[] wire) throws GeneralSecurityException {
        if (wire.length < 28) throw new GeneralSecurityException("Invalid sealed frame");
        return cipher(Cipher.DECRYPT_MODE, key, binding, Arrays.copyOf(wire, 12)).doFinal(wire, 12, wire.length - 12);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] binding, byte[] nonce) throws GeneralSecurityException {
        if (key.length != 32) throw new GeneralSecurityException("Invalid key");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(binding);
        return cipher;
    }
}
