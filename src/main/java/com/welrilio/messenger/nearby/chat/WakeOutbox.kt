/*
 * Collects the global outbox flow and turns every emission into a pump wake-up.
 */
package com.welrilio.messenger.nearby.chat

import com.welrilio.messenger.nearby.NearbyChanges

internal suspend fun wakeOutbox(connection: NearbyChatConnection) {
    NearbyChanges.outbox.collect(OutboxCollector(connection))
}
