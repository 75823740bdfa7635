/*
 * Turns the given AtomicBoolean into a predicate that returns its live value each time.
 */
package com.welrilio.messenger.nearby.chat

import java.util.concurrent.atomic.AtomicBoolean

internal class InvitationCheck(private val receiver: AtomicBoolean) : () -> Boolean {
    override operator fun invoke(): Boolean {
        return receiver.get()
    }
}
