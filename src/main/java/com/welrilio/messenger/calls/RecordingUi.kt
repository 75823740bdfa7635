/*
 * Immutable recording UI state: active and saving flags, a start time and optional notice text.
 */
package com.welrilio.messenger.calls

data class RecordingUi(
    val active: Boolean = false,
    val saving: Boolean = false,
    val startedAt: Long = 0L,
    val notice: String? = null,
)
