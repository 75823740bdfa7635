/*
 * Holds a query string together with its start and end positions.
 */
package com.welrilio.messenger.data

data class MentionQuery(
    val start: Int,
    val end: Int,
    val query: String
)
