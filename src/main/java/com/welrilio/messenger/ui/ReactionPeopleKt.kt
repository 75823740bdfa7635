/*
 * Returns only liked entries, keeping each actor's first one in order.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.MessageLike

internal fun reactionAuthors(values: List<MessageLike>): List<MessageLike> =
    values.filter(MessageLike::liked)
        .distinctBy(MessageLike::actor)
