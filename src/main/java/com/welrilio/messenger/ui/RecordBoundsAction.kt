/*
 * Stores a layout's bounds on a frame, in root coordinates.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class RecordBoundsAction(
    private val recorded: MessageDisintegration.Frame,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Each placement overwrites the earlier bounds, so the frame keeps the latest position.
        recorded.bounds = coordinates.boundsInRoot()
    }
}
