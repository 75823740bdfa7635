/*
 * Suspends until one retry signal arrives, consuming it from the channel.
 */
package com.welrilio.messenger.ui

import kotlinx.coroutines.channels.Channel

internal suspend fun adviceCardAwaitRetry(retries: Channel<Unit>) = retries.receive()
