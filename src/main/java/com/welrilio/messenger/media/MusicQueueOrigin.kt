/*
 * Records where a music queue came from and whether it was shuffled.
 */
package com.welrilio.messenger.media

data class MusicQueueOrigin(
    val source: String?,
    val shuffled: Boolean = false
)
