/*
 * Search state that defaults to an empty, still-running search.
 */
package com.welrilio.messenger.data

data class SearchResults(
    val hits: List<SearchHit> = emptyList(),
    val searching: Boolean = true,
    val limited: Boolean = false,
)
