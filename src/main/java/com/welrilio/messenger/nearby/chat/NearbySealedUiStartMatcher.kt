package com.welrilio.messenger.nearby.chat

/**
 * Exact, case-sensitive equality with this Start's id; never actually suspends.
 */
private fun NearbySealedUi.Start.matcher(): suspend (String) -> Boolean = { chat -> chat == id }
