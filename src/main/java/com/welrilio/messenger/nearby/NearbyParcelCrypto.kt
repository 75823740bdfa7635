/*
 * Seals and opens byte arrays bound to caller-supplied binding bytes. openIfMatches turns only an
 * AEADBadTagException into null, and any other failure still propagates.
 */
package com.welrilio.messenger.nearby

import javax.crypto.AEADBadTagException

interface NearbyParcelCrypto {
    fun checkCurrent()
    fun seal(binding: ByteArray, plaintext: ByteArray): ByteArray
    fun open(binding: ByteArray, ciphertext: ByteArray): ByteArray
    /** Returns null when the ciphertext fails authentication. */
    fun openIfMatches(binding: ByteArray, ciphertext: ByteArray): ByteArray? =
        try { open(binding, ciphertext) } catch (_: AEADBadTagException) { null }
}
