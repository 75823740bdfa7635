package com.welrilio.messenger.ui

/**
 * Cut outlines of the 24 handshake frames in the 1536×1024 atlas that HandshakeRenderer draws:
 * six columns by four rows of 256-unit cells, each as x, y pairs.
 */
internal object HandshakeFrames {
    val outlines: List<FloatArray> = List(24) { frame ->
        val left = frame % 6 * 256f
        val top = frame / 6 * 256f
        floatArrayOf(left, top, left + 256f, top, left + 256f, top + 256f, left, top + 256f)
    }
}
