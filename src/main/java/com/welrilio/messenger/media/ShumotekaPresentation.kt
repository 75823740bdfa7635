/*
 * Holds the display settings: relief shown, relief visualizer, cassette hidden by default.
 */
package com.welrilio.messenger.media

data class ShumotekaPresentation(
    val showRelief: Boolean = true,
    val visualizer: ShumotekaVisualizer = ShumotekaVisualizer.RELIEF,
    val showCassette: Boolean = false,
)
