package com.welrilio.messenger.data

import com.welrilio.messenger.network.GroupEncryption
import com.welrilio.messenger.network.ProcessSyncCoordinator

private suspend fun configureEncryptionChange(
    restartToken: String?,
    crypto: GroupEncryption,
    id: String,
    retry: Boolean
) = ProcessSyncCoordinator.changeEncryption {
    // A restart token takes precedence over retry; refresh runs only with no token and retry
    // false.
    when {
        restartToken != null -> {
            crypto.confirmTransition(id, restartToken)
        }
        retry -> {
            crypto.retry(id)
        }
        else -> {
            crypto.refresh(id)
        }
    }
}
