/*
 * Holds the update screen's flags, the offered manifest, downloaded byte count and last error as
 * one immutable value.
 */
package com.welrilio.messenger.updates

data class UpdateState(
    val visible: Boolean = false,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val testChannel: Boolean = false,
    val available: UpdateManifest? = null,
    val downloaded: Long = 0,
    val ready: Boolean = false,
    val error: String? = null,
    val checked: Boolean = false,
    val retryFresh: Boolean = false,
    val installing: Boolean = false,
)
