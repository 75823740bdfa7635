package com.welrilio.messenger.data

/** SQL plus the ordered, bound values required to execute it. */
data class MessageChangesQuery(
    val sql: String,
    val arguments: Array<String>,
)
