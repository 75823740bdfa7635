package com.welrilio.messenger.data

private suspend fun ChatRepository.deleteForEveryoneReload(
    identifiers: LinkedHashSet<String>
) {
    identifiers.forEach { identifier -> forgetDeletedPresentation(identifier) }
    // Reloads once, after every identifier's presentation has been forgotten.
    loadCurrentHistory()
}
