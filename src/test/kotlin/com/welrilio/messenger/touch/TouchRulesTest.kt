/*
 * Checks touch rules without Android or a server: whether a contact point's shape is valid,
 * whether two fingers overlap, and how TouchClock estimates the peer's clock from round trips to
 * judge whether frames are fresh.
 */
package com.welrilio.messenger.touch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the shared touch field rests on: finger shapes, contact between fingers, frame freshness. */
class TouchRulesTest {
    /**
     * By default the finger is a 0.1 by 0.1 circle at height 0.5 with no angle.
     */
    private fun finger(id: Int, x: Float, angle: Float = 0f, kind: String = "circle", major: Float = 0.1f, minor: Float = 0.1f) =
        ContactPoint(id, x, 0.5f, ContactShape(kind, major, minor, angle))

    @Test
    fun fingerShapesAreChecked() {
        assertTrue(finger(0, 0.5f).valid())
        assertTrue(finger(3, 0.5f, angle = 1f, kind = "ellipse", minor = 0.05f).valid())
        // Each of these is invalid: a circle with an angle, id 32, x beyond 1, and an ellipse
        // whose minor axis is larger than its major.
        assertFalse(finger(0, 0.5f, angle = 0.3f).valid())
        assertFalse(finger(32, 0.5f).valid())
        assertFalse(finger(0, 1.2f).valid())
        assertFalse(finger(0, 0.5f, kind = "ellipse", minor = 0.2f).valid())
    }

    @Test
    fun fingersTouchOnlyWhenTheirShapesMeet() {
        // With 0.1 shapes, centres 0.08 apart touch and centres 0.2 apart do not.
        assertTrue(touches(finger(0, 0.5f), finger(1, 0.58f)))
        assertFalse(touches(finger(0, 0.5f), finger(1, 0.7f)))
    }

    @Test
    fun remoteFramesAreJudgedOnThePeerClock() {
        val clock = TouchClock()
        assertTrue(clock.fresh(0, 10_000))
        clock.observe(sent = 1_000, remote = 50_000, now = 1_300)
        // A quicker round trip gives the better estimate: the peer clock runs 48 950 ms ahead.
        clock.observe(sent = 2_000, remote = 50_000 + 1_000, now = 2_100)
        assertEquals(100L, clock.rtt)
        // Peer time 51_050 maps to local 2_100: a frame 50 ms old is fresh, and one 400 ms old is
        // not.
        assertTrue(clock.fresh(sent = 51_050, now = 2_150))
        assertFalse(clock.fresh(sent = 51_050, now = 2_500))
    }
}
