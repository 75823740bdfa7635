/*
 * Composes the newest frame from each of two lanes side by side into one 640x480 4:2:0 image on a
 * limited-range black background (Y 16, U/V 128). offer keeps only the latest retained frame per
 * lane. frame takes that frame, scales it to fit a 320x480 half with its aspect kept, rotates it
 * upright into a per-lane buffer and pastes it centred in that half. A lane's last tile keeps
 * being drawn for 1.5 s after it was copied. The returned array is reused across calls and is
 * filled as I420, or with U and V interleaved when semiplanar.
 */
package com.welrilio.messenger.calls

import java.nio.ByteBuffer
import kotlin.math.min

import org.webrtc.VideoFrame
import org.webrtc.YuvHelper

internal class RecordingVideoMix : AutoCloseable {
    private var closed = false
    private val frames = arrayOfNulls<VideoFrame>(2)
    private val times = LongArray(2)
    /**
     * Per-lane rotated tile, sized for the largest possible tile of 320x480 in I420.
     */
    private val rotated = Array(2) { ByteBuffer.allocateDirect(320 * 480 * 3 / 2) }
    private val widths = IntArray(2)
    private val heights = IntArray(2)
    private val copiedAt = LongArray(2)
    private val y = ByteArray(640 * 480)
    private val u = ByteArray(320 * 240)
    private val v = ByteArray(320 * 240)
    private val output = ByteArray(640 * 480 * 3 / 2)

    @Synchronized
    fun offer(lane: Int, frame: VideoFrame) {
        if (closed) return
        // The frame is retained before any unread older frame is released, so each lane holds at
        // most one reference until take hands it over.
        frame.retain()
        frames[lane]?.release()
        frames[lane] = frame
        times[lane] = System.nanoTime()
    }

    @Synchronized
    private fun take(lane: Int): VideoFrame? = frames[lane].also { frames[lane] = null }

    fun frame(semiplanar: Boolean): ByteArray {
        y.fill(16)
        u.fill(128.toByte())
        v.fill(128.toByte())
        repeat(2) { lane ->
            take(lane)?.let { frame ->
                try {
                    val sourceAspect = frame.rotatedWidth.toFloat() / frame.rotatedHeight
                    // The tile fits the rotated aspect inside 320x480 and is rounded down to even
                    // sizes for 4:2:0 chroma. A 640x480 source (aspect 1.333) gives width min(320,
                    // 640) = 320 and height min(480, 240) = 240.
                    val tileWidth = ((min(320f, 480f * sourceAspect).toInt()) / 2 * 2).coerceAtLeast(2)
                    val tileHeight = ((min(480f, 320f / sourceAspect).toInt()) / 2 * 2).coerceAtLeast(2)
                    val swap = frame.rotation % 180 != 0
                    // Scale to the unrotated orientation so the rotated tile ends up tileWidth x tileHeight.
                    val scaled = frame.buffer.cropAndScale(
                        0,
                        0,
                        frame.buffer.width,
                        frame.buffer.height,
                        if (swap) tileHeight else tileWidth,
                        if (swap) tileWidth else tileHeight,
                    )
                    // The nested finally blocks release the I420 copy, the scaled buffer and the
                    // taken frame in that order, even if a step throws.
                    try {
                        val i420 = requireNotNull(scaled.toI420())
                        try {
                            rotated[lane].apply {
                                clear()
                                // The limit is the tile's packed I420 size. copyRotated reads Y at
                                // offset 0, U at width*height and V at 5/4 of that, each with the
                                // plane's width as its stride.
                                limit(tileWidth * tileHeight * 3 / 2)
                                YuvHelper.I420Rotate(
                                    i420.dataY,
                                    i420.strideY,
                                    i420.dataU,
                                    i420.strideU,
                                    i420.dataV,
                                    i420.strideV,
                                    this,
                                    i420.width,
                                    i420.height,
                                    frame.rotation,
                                )
                            }
                            widths[lane] = tileWidth
                            heights[lane] = tileHeight
                            // This time starts the 1.5 s window in which the tile is redrawn
                            // without a new frame.
                            copiedAt[lane] = System.nanoTime()
                        } finally {
                            i420.release()
                        }
                    } finally {
                        scaled.release()
                    }
                } finally {
                    frame.release()
                }
            }
            if (System.nanoTime() - copiedAt[lane] < 1_500_000_000L) {
                val width = widths[lane]
                val height = heights[lane]
                // Centres the tile in its lane's half and rounds down to even so the chroma
                // position left/2, top/2 lines up. A 320x240 tile in lane 1 gives left 320 and top
                // 120.
                val left = lane * 320 + (320 - width) / 2 / 2 * 2
                val top = (480 - height) / 2 / 2 * 2
                copyRotated(lane, 0, width, height, y, 640, left, top)
                val luma = width * height
                val chromaWidth = width / 2
                val chromaHeight = height / 2
                copyRotated(lane, luma, chromaWidth, chromaHeight, u, 320, left / 2, top / 2)
                copyRotated(lane, luma * 5 / 4, chromaWidth, chromaHeight, v, 320, left / 2, top / 2)
            }
        }
        y.copyInto(output)
        if (semiplanar) {
            // The semiplanar layout puts the chroma bytes after the luma as U,V pairs.
            for (index in u.indices) {
                output[y.size + index * 2] = u[index]
                output[y.size + index * 2 + 1] = v[index]
            }
        } else {
            u.copyInto(output, y.size)
            v.copyInto(output, y.size + u.size)
        }
        return output
    }

    private fun copyRotated(lane: Int, offset: Int, width: Int, height: Int, target: ByteArray, stride: Int, left: Int, top: Int) {
        for (row in 0 until height) {
            rotated[lane].position(offset + row * width)
            rotated[lane].get(target, (top + row) * stride + left, width)
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        for (lane in frames.indices) {
            frames[lane]?.release()
            frames[lane] = null
        }
    }
}
