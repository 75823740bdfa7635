package com.welrilio.messenger.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Places equalizer dB-scale labels evenly over the full height, leaving a 20dp inset at the top
 * and bottom; each label is centred vertically on its position.
 */
internal object EqualizerDbScaleMeasurePolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val placeables = measurables.map { measurable ->
            measurable.measure(looseConstraints)
        }
        // Labels are centred at y = thumbHalf + index * trackDepth / 2. With maxHeight 240px and
        // thumbHalf 40px, trackDepth is 160 and the centres fall at 40, 120 and 200.
        val thumbHalf = 20.dp.roundToPx()
        val trackDepth = constraints.maxHeight - 2 * thumbHalf
        val layoutHeight = constraints.maxHeight
        val layoutWidth = constraints.maxWidth
        // The layout takes the full maximum size, whatever size the labels have.
        return layout(layoutWidth, layoutHeight) {
            placeables.forEachIndexed { index, placeable ->
                val y = index * trackDepth / 2 + thumbHalf - placeable.height / 2
                placeable.placeRelative(0, y)
            }
        }
    }
}
