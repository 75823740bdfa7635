/*
 * Pairs a participant ID with the start and end positions of a mention.
 */
package com.welrilio.messenger.data

data class Mention(
    val start: Int,
    val end: Int,
    val participantId: String
)
