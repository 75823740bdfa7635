package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.CryptoStore
import org.json.JSONObject

// Reference to GroupEncryption.store bound to one instance.
internal class GroupEncryptionBrowserAuthorityStore(
    private val base: GroupEncryption
) : (JSONObject) -> CryptoStore {
    /**
     * Each call goes to this instance's store, with the JSON passed through unchanged.
     */
    override fun invoke(value: JSONObject): CryptoStore = base.store(value)
}
