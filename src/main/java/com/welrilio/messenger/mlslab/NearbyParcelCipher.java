package com.welrilio.messenger.mlslab;

import java.security.GeneralSecurityException;

/**
 * Seals whole-kibibyte relay parcels the same way as call frames: AES-256-GCM with the binding as
 * associated data, 28 bytes of overhead. A wrong key or binding fails with AEADBadTagException.
 */
final class NearbyParcelCipher {
    private NearbyParcelCipher() {}

    static byte[] seal(byte[] key, byte[] binding, byte[] packet) throws GeneralSecurityException {
        return CallCipher.seal(key, binding, packet);
    }

    static byte[] open(byte[] key, byte[] binding, byte[] wire) throws GeneralSecurityException {
        return CallCipher.open(key, binding, wire);
    }
}
