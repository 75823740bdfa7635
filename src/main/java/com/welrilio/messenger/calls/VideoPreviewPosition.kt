/*
 * Holds an x and y position as Compose float states, so composables reading them recompose on
 * change, starting at x 1 and y 0. A `listSaver` stores the pair as a two-item list so it survives
 * recreation.
 */
package com.welrilio.messenger.calls

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

class VideoPreviewPosition {
    private var xState by mutableFloatStateOf(1f)
    private var yState by mutableFloatStateOf(0f)

    var x: Float
        get() = xState
        set(value) {
            xState = value
        }

    var y: Float
        get() = yState
        set(value) {
            yState = value
        }

    companion object {
        val saver: Saver<VideoPreviewPosition, Any> = listSaver(
            save = { listOf(it.x, it.y) },
            restore = { values ->
                VideoPreviewPosition().apply {
                    // Casting through `Number` accepts any numeric type the list comes back with;
                    // indices must match save order, x first.
                    x = (values[0] as Number).toFloat()
                    y = (values[1] as Number).toFloat()
                }
            }
        )
    }
}
