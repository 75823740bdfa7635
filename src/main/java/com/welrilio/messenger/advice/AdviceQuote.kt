package com.welrilio.messenger.advice

/**
 * One day's entry of the advice feed: [day] is an ISO date counted in the zone [zone] names, and
 * [source] is who said it, with [sourceUrl] where to read it when the feed gives one.
 */
data class AdviceQuote(
    val day: String,
    val zone: String,
    val text: String,
    val source: String,
    val sourceUrl: String?,
) {
    /** The text that goes into a chat's draft or the clipboard: the quote, then its source. */
    fun draft(): String = listOfNotNull(text, "— $source", sourceUrl).joinToString("\n")
}
