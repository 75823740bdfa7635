package com.welrilio.messenger.media

import kotlin.jvm.internal.Ref

internal suspend fun PhotoFiles.prepareCleanup(
    prepared: Ref.ObjectRef<Photo>,
) {
    // Nothing is removed when no photo was prepared.
    prepared.element?.let { remove(it) }
}
