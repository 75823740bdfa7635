/*
 * Wraps a cause with its phase; the message is history_ plus the lowercased phase name.
 */
package com.welrilio.messenger.network

internal class BrowserHistoryFailure(
	val phase: BrowserHistoryPhase,
	cause: Exception,
) : Exception("history_${phase.name.lowercase()}", cause)
