/*
 * Function form of the encounter's stop(), making later current() checks throw.
 */
package com.welrilio.messenger.nearby.relay

internal class GroupStop(private val encounter: StrangerEncounter) : () -> Unit {
    override fun invoke() = encounter.stop()
}
