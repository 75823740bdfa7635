package com.welrilio.messenger.mlslab;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals values for one scope digest with an AES-256-GCM key held in the Android Keystore. A
 * sealed value is a version byte, the 12-byte IV and the ciphertext with its 16-byte tag, so it is
 * 29 bytes longer than the plaintext. The label is the associated data, so a value opens only
 * under the label it was sealed with.
 */
final class KeyProtector {
    private static final String PROVIDER = "AndroidKeyStore";
    private final String alias;
    private final boolean readOnly;
    private SecretKey key;

    KeyProtector(String digest) {
        this(digest, false);
    }

    /** A read-only protector never creates a key and drops it on closeReadProvider. */
    KeyProtector(String digest, boolean readOnly) {
        alias = "mls-lab-v1:" + digest;
        this.readOnly = readOnly;
    }

    /** Creates the key when the alias has none; an existing key is kept. */
    void createOnly() throws GeneralSecurityException {
        if (readOnly) throw new IllegalStateException("Read-only key protector");
        if (!keys().containsAlias(alias)) generate();
    }

    /** Replaces whatever key the alias holds; only used when no sealed data is kept. */
    void createForExplicitRecovery() throws GeneralSecurityException {
        if (readOnly) throw new IllegalStateException("Read-only key protector");
        KeyStore keys = keys();
        if (keys.containsAlias(alias)) keys.deleteEntry(alias);
        key = null;
        generate();
    }

    byte[] seal(String label, byte[] value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(value);
        if (iv.length != 12) throw new GeneralSecurityException("Unexpected IV");
        return ByteBuffer.allocate(1 + iv.length + sealed.length).put((byte) 1).put(iv).put(sealed).array();
    }

    byte[] open(String label, byte[] sealed) throws GeneralSecurityException {
        if (sealed == null || sealed.length < 29 || sealed[0] != 1) throw new GeneralSecurityException("Invalid sealed value");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 1, 13)));
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(sealed, 13, sealed.length - 13);
    }

    void closeReadProvider() {
        key = null;
    }

    private synchronized SecretKey key() throws GeneralSecurityException {
        if (key == null) {
            key = (SecretKey) keys().getKey(alias, null);
            if (key == null) throw new GeneralSecurityException("Protection key unavailable");
        }
        return key;
    }

    private void generate() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        key = generator.generateKey();
    }

    private static KeyStore keys() throws GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance(PROVIDER);
        try {
            keys.load(null);
        } catch (java.io.IOException error) {
            throw new GeneralSecurityException(error);
        }
        return keys;
    }
}
