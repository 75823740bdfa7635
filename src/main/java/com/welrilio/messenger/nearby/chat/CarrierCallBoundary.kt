package com.welrilio.messenger.nearby.chat

// Reports the original failure, then hides it behind a generic error for the remote caller.
internal inline fun <T> carrierCall(onFailure: (Exception) -> Unit, action: () -> T): T = try { action() } catch (secret: Exception) { runCatching { onFailure(secret) }; throw IllegalStateException("Nearby carrier operation failed") }
