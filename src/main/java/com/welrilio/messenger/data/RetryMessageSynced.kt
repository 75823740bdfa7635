package com.welrilio.messenger.data

import com.welrilio.messenger.network.ProcessSyncCoordinator

/**
 * The retry body runs only inside ProcessSyncCoordinator.changeEncryption, never on its own.
 */
internal suspend fun ChatRepository.retryMessageSynced(message: Message) {
    ProcessSyncCoordinator.changeEncryption {
        retryMessageBlock(message)
    }
}
