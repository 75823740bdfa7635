/*
 * A suspending wrapper that hands straight to calls.minimize() and returns its result.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.calls.AudioCalls

private suspend fun minimizeCalls(calls: AudioCalls) = calls.minimize()
