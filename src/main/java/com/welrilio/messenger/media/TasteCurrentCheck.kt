/*
 * Wraps receiver.current() as a no-argument Boolean function, calling it again on every invoke.
 */
package com.welrilio.messenger.media

internal class TasteCurrentCheck(
    private val receiver: Shumoteka
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.current()
}
