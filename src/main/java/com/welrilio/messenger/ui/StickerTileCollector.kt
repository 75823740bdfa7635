/*
 * Collects a stream of interactions and, on a press release or cancel, runs the close callback.
 * The callback is read from closeDelegate at each emit, so the latest lambda runs. All other
 * interactions are ignored.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class StickerTileCollector<T> constructor(private val closeDelegate: State<() -> Unit>) : FlowCollector<Interaction> { override suspend fun emit(interaction: Interaction) { if (interaction is PressInteraction.Release || interaction is PressInteraction.Cancel) closeDelegate.value.invoke() } }
