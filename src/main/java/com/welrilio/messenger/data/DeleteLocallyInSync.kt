package com.welrilio.messenger.data

import com.welrilio.messenger.network.ProcessSyncCoordinator

internal suspend fun ChatRepository.deleteLocallyInSync(
    ids: LinkedHashSet<String>,
    selected: List<Message>,
    completed: LinkedHashSet<String>
) {
    // All ids are deleted inside one changeEncryption block, not one block per id.
    ProcessSyncCoordinator.changeEncryption {
        deleteLocallyEach(ids, selected, completed)
    }
}
