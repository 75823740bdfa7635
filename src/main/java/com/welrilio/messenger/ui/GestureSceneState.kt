/*
 * Holds three Compose-observable floats, x, y and tilt, so readers recompose when they change;
 * reset sets them back to zero.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

internal class GestureSceneState {
    var x by mutableFloatStateOf(0f)
    var y by mutableFloatStateOf(0f)
    var tilt by mutableFloatStateOf(0f)

    fun reset() {
        x = 0f
        y = 0f
        tilt = 0f
    }
}
