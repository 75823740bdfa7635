package com.welrilio.messenger.data

import kotlin.coroutines.CoroutineContext

// Reference to keepReading used while loading the first history page.
internal fun firstKeepReading(
    context: CoroutineContext,
    read: Long,
    repository: ChatRepository,
    selectionToken: Long,
    limit: Int
): () -> Boolean = { keepReading(context, read, repository, selectionToken, limit) }
