package com.welrilio.messenger.data

import com.welrilio.messenger.network.GroupEncryption

/**
 * Passes the exception to crypto.recordError for this id; nothing rethrows it here.
 */
private suspend fun recordGroupEncryptionError(
    crypto: GroupEncryption,
    id: String,
    e: Exception
) = crypto.recordError(id, e)
