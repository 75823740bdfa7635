/*
 * Bundles one layout pass's target-item visibility, spacer measurements and viewport start and end
 * offsets.
 */
package com.welrilio.messenger.ui

internal data class LatestLayoutSnapshot(
    val targetItemsPresent: Boolean,
    val fullyVisible: Boolean,
    val spacerAlignmentDelta: Int,
    val spacerSize: Int,
    val viewportStartOffset: Int,
    val viewportEndOffset: Int,
)
