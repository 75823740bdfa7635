@file:JvmName("MessageChangesQueryKt")

package com.welrilio.messenger.data

/**
 * Finds rows that target any of the supplied ids through any target-id column.
 * Every predicate still requires the given conversation and local visibility,
 * so the ids cannot reach rows outside that chat.
 */
fun messageChangesQuery(conversation: String, ids: List<String>): MessageChangesQuery {
    // Placeholder count is O(ids). The four UNION branches are fixed SQL text.
    require(ids.size in 1..200)
    val placeholders = ids.joinToString(",") { "?" }
    val predicates = listOf("edit_of", "delete_of", "reaction_of", "gesture_of").joinToString(" UNION ") { column ->
        "SELECT rowid FROM messages WHERE conversation_id = ? " +
            "AND locally_visible = 1 AND $column IN ($placeholders)"
    }
    // UNION drops duplicate rowids, so a row matched by two columns is returned once.
    val sql = "SELECT * FROM messages WHERE rowid IN ($predicates) ORDER BY created_at, rowid"
    // Each branch binds the conversation and then every id, in placeholder order. For example, 3
    // ids give 4 × 4 = 16 arguments.
    val arguments = buildList { repeat(4) { addAll(listOf(conversation) + ids) } }.toTypedArray()
    return MessageChangesQuery(sql, arguments)
}
