/*
 * Collapses home chrome while the soft keyboard covers it. One composable reports coverage from
 * the keyboard visibility flag or a positive bottom inset. The layout then takes zero height,
 * places no children and clears its semantics.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun homeChromeCoveredByKeyboard(): Boolean {
    val imeVisible = WindowInsets.isImeVisible
    val ime = WindowInsets.ime
    val density = LocalDensity.current
    // Keyed on ime and density so the derived read is rebuilt when either changes.
    val measuredCovered by remember(ime, density) {
        derivedStateOf { ime.getBottom(density) > 0 }
    }
    // Either signal alone counts as covered.
    return imeVisible || measuredCovered
}

@Composable
fun HomeImeChrome(
    covered: Boolean,
    content: @Composable () -> Unit,
) {
    Layout(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (covered) Modifier.clearAndSetSemantics {} else Modifier),
        content = content,
        measurePolicy = remember(covered) {
            // Remembered per covered value, so the policy is recreated only when it flips.
            MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }
                val measuredHeight = if (covered) {
                    0
                } else {
                    // Tallest child wins, e.g. heights 48 and 56 give 56; no children give 0.
                    placeables.maxOfOrNull { it.height } ?: 0
                }
                layout(constraints.maxWidth, measuredHeight) {
                    if (!covered) {
                        // All children are stacked at the top-left origin.
                        placeables.forEach { it.place(0, 0) }
                    }
                }
            }
        },
    )
}
