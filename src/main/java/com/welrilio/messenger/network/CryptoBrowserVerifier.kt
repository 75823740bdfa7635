/*
 * Adapts CryptoStore to the BrowserContactTrust.Verifier contract. Bridge checks go to
 * verifyAccountRootBridge and roster checks go to verifyDeviceRoster, with every argument passed
 * through unchanged and in the same order.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.CryptoStore

class CryptoBrowserVerifier(
    private val crypto: CryptoStore
) : BrowserContactTrust.Verifier {
    override fun bridge(
        binding: ByteArray,
        pinnedKey: ByteArray,
        signature: ByteArray
    ) {
        crypto.verifyAccountRootBridge(binding, pinnedKey, signature)
    }

    override fun roster(binding: ByteArray, pinnedRoot: ByteArray, signature: ByteArray) {
        crypto.verifyDeviceRoster(binding, pinnedRoot, signature)
    }
}
