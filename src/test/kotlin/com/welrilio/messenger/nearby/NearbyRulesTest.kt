/*
 * Checks the nearby power gate and the meeting schedule by driving StrangerEncounterPolicy with
 * explicit millisecond times.
 */
package com.welrilio.messenger.nearby

import com.welrilio.messenger.nearby.relay.StrangerEncounterPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Rules of the nearby meeting service: power gate and at most three 150 s meetings with 60 s pauses in 10 minutes. */
class NearbyRulesTest {
    @Test
    fun meetingsNeedPowerAndFitThreeAttemptsWithPauses() {
        // A low level without charging, power saving even at 90 while charging, and an unknown
        // level each close the gate.
        assertFalse(NearbyWaitPolicy.powerAllows(20, charging = false, powerSave = false))
        assertFalse(NearbyWaitPolicy.powerAllows(90, charging = true, powerSave = true))
        assertFalse(NearbyWaitPolicy.powerAllows(null, charging = true, powerSave = false))
        val policy = StrangerEncounterPolicy(0)
        assertNotNull(policy.begin(0, allowed = true))
        assertNull(policy.begin(1_000, allowed = true))
        assertEquals(StrangerEncounterPolicy.PAUSE, policy.finish(150_000))
        // The pause runs from 150 000 to 150 000 + 60 000 = 210 000, so 200 000 is refused and 210
        // 000 starts the second meeting.
        assertNull(policy.begin(200_000, allowed = true))
        assertNotNull(policy.begin(210_000, allowed = true))
        assertEquals(StrangerEncounterPolicy.PAUSE, policy.finish(360_000))
        assertNotNull(policy.begin(420_000, allowed = true))
        // The third finish returns null instead of PAUSE, and at 600 000 the window already holds
        // three meetings, so begin refuses.
        assertNull(policy.finish(570_000))
        assertNull(policy.begin(600_000, allowed = true))
    }
}
