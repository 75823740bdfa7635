/*
 * Plain checks, with no Android runtime, on VoiceEnvelope's waveform math, on the video ratio and
 * viewport helpers, and on CassetteGeometry's reel radius.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.ui.CassetteGeometry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules that voice and video bubbles rest on: the waveform drawn from decoded peaks, and the frame a video fits into. */
class MediaRulesTest {
    @Test
    fun voiceWaveformKeepsTheLoudestPeaks() {
        val peaks = VoiceEnvelope.PcmPeaks().apply { add(0.25f, 0, 5_000); add(1f, 12_000, 25_000) }
        // For these two peaks, finish yields 50, 100, 0.
        assertEquals(listOf(50, 100, 0), peaks.finish())
        // The expected 100 and 7 are the maxima of the halves 3,100 and 7,2.
        assertEquals(listOf(100, 7), VoiceEnvelope.compact(listOf(3, 100, 7, 2), 2))
        // Without a count, 130 bars compact to 64.
        assertEquals(64, VoiceEnvelope.compact(List(130) { it % 101 }).size)
        assertTrue(VoiceEnvelope.needsRepair(listOf(40, 41, 40)))
        assertFalse(VoiceEnvelope.needsRepair(listOf(0, 40, 100)))
    }

    @Test
    fun videoFitsItsBoxTurnedByItsRotation() {
        // A -90 rotation turns 1920×1080 upright, so width over height becomes 1080 / 1920 =
        // 0.5625.
        assertEquals(0.5625f, videoDisplayRatio(1920, 1080, -90)!!, 1e-6f)
        assertNull(videoDisplayRatio(0, 1080, 0))
        // A 2:1 ratio in a 1000×1000 box fills the width, giving 1000 by 500. A NaN ratio gives a
        // 300×300 square in a 1000×300 box.
        assertEquals(VideoViewportSize(1000f, 500f), fitVideoViewport(1000f, 1000f, 2f))
        assertEquals(VideoViewportSize(300f, 300f), fitVideoViewport(1000f, 300f, Float.NaN))
    }

    @Test
    fun cassetteTapeStartsOnTheLeftReel() {
        assertEquals(CassetteGeometry.FULL, CassetteGeometry.radius(0f, left = true), 1e-3f)
        assertEquals(CassetteGeometry.CORE, CassetteGeometry.radius(0f, left = false), 1e-3f)
    }
}
