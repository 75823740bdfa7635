package com.welrilio.messenger.data

import com.welrilio.messenger.network.ProcessSyncCoordinator

/** Removes one message from this device only. */
suspend fun ChatRepository.deleteLocally(clientId: String) {
    ProcessSyncCoordinator.changeEncryption { database.deleteLocally(clientId) }
}
