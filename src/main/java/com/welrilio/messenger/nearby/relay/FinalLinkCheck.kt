/*
 * Function form of the encounter's current() check, throwing after stop.
 */
package com.welrilio.messenger.nearby.relay

internal class FinalLinkCheck(private val encounter: StrangerEncounter) : () -> Unit {
    override fun invoke() = encounter.current()
}
