package com.welrilio.messenger.ui

import androidx.compose.runtime.Composable

/**
 * The composer's recording state: whether a recording is active, plus the
 * [Button], [Indicator] and [Preview] slot composables shown for it.
 */
data class ComposerRecording(
    val active: Boolean,
    val Button: @Composable () -> Unit,
    val Indicator: @Composable () -> Unit,
    val Preview: @Composable () -> Unit
)
