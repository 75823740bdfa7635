/*
 * Builds a lowercase hex SHA-256 fingerprint from an owner, ciphertext and IV, prefixed with a
 * fixed version label.
 */
package com.welrilio.messenger.network

import java.security.MessageDigest

/**
 * Hex SHA-256 digest of the owner device and its encrypted key envelope.
 */
fun deviceAccessEpoch(
    owner: String,
    encrypted: String,
    iv: String,
): String {
    // Throws IllegalArgumentException if any input is blank.
    require(owner.isNotBlank() && encrypted.isNotBlank() && iv.isNotBlank())
    val stable = listOf(
        "shumim-device-access-epoch-v1",
        owner,
        encrypted,
        iv,
    ).joinToString("\n").toByteArray()
    return try {
        MessageDigest.getInstance("SHA-256").digest(stable).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }
    } finally {
        // Wipes the joined buffer even if hashing throws.
        stable.fill(0)
    }
}
