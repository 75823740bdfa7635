/*
 * Holds one search match: its id, text and time value.
 */
package com.welrilio.messenger.data

data class SearchHit(
    val id: String,
    val text: String,
    val time: Long,
)
