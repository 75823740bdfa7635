package com.welrilio.messenger.data

import com.welrilio.messenger.network.DirectEncryption

/**
 * Records the error against this id on DirectEncryption; nothing rethrows it here.
 */
private suspend fun recordDirectEncryptionError(
    crypto: DirectEncryption,
    id: String,
    error: Exception
) = crypto.recordError(id, error)
