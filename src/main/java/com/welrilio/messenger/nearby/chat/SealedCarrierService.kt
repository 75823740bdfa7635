/*
 * Carrier service subclass that only overrides sealed to report true.
 */
package com.welrilio.messenger.nearby.chat

class SealedCarrierService : NearbyCarrierService() {
    override val sealed: Boolean = true
}
