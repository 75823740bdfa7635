/*
 * A continue-reading predicate that stops once the presentation generation changes, when
 * interruptOnClear is set.
 */
package com.welrilio.messenger.data

class ReadHistoryState(
    private val interruptOnClear: Boolean,
    private val generation: Long,
    private val database: MessageDatabase,
    private val keepReading: () -> Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean =
        (!interruptOnClear || generation == database.presentationGeneration.get()) && keepReading()
}
