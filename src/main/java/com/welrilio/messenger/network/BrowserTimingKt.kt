/*
 * Runs the action inside a span for the phase and ends the span even when the action throws. With
 * a null receiver, it just runs the action.
 */
@file:JvmName("BrowserTimingKt")

package com.welrilio.messenger.network

internal inline fun <T> BrowserTiming?.measure(phase: BrowserTiming.Phase, action: () -> T): T {
    val span = this?.begin(phase)
    try {
        return action()
    } finally {
        this?.end(span)
    }
}
