/*
 * Holds one search's tracks and its hint strings together.
 */
package com.welrilio.messenger.media

data class MusicSearchResults(val tracks: List<VkTrack>, val hints: List<String>)
