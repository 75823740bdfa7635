/*
 * Immutable camera snapshot for a call; defaults mean nothing running, front lens, two lenses.
 */
package com.welrilio.messenger.calls

data class VideoState(
    val ready: Boolean = false,
    val local: Boolean = false,
    val remote: Boolean = false,
    val front: Boolean = true,
    val error: String? = null,
    val lensKey: String? = null,
    val lensLabel: String? = null,
    val lensCount: Int = 2
)
