/*
 * Immutable snapshot of a generic discovery listing: its origin, an optional focus seed, the
 * items, and status flags.
 */
package com.welrilio.messenger.media

data class MusicDiscoveryState<T>(
    val origin: String = "",
    val focus: MusicSeed? = null,
    val items: List<T> = emptyList(),
    val busy: Boolean = false,
    val more: Boolean = false,
    val online: Boolean = true,
    val failure: Boolean = false,
    val ai: Boolean = false,
)
