package com.welrilio.messenger.data

/**
 * The tail of the "newly visible incoming original" check on `messages m` (the same rule as the
 * browser projection's): no gesture inbox entry hides it and no verified delete that outranks it.
 */
internal object EpochHistoryUnreadQuery {
    const val visibleOriginal = "AND NOT EXISTS (SELECT 1 FROM social_metadata s" +
        " WHERE s.key = 'gesture-inbox:' || m.client_id AND s.value = m.conversation_id)" +
        " AND NOT EXISTS (SELECT 1 FROM messages d WHERE d.conversation_id = m.conversation_id" +
        " AND d.delete_of = m.client_id AND d.edit_of IS NULL AND d.locally_visible = 1" +
        " AND d.is_own = m.is_own AND d.sender_device_id = m.sender_device_id" +
        " AND d.wire_verified = 1 AND (d.server_sequence IS NOT NULL OR d.nearby_received = 1 OR d.device_context IS NOT NULL) AND (d.server_sequence IS NULL OR" +
        " d.server_sequence > m.server_sequence OR" +
        " (m.server_sequence IS NULL AND m.nearby_received = 1 AND m.wire_verified = 1) OR" +
        " (m.device_context IS NOT NULL AND d.device_context IS NOT NULL" +
        " AND m.wire_verified = 1)))"
}
