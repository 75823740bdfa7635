package com.welrilio.messenger.ui

// Predicate that accepts the flag as it is.
internal val collectLatestOnLaunch: suspend (Boolean) -> Boolean = { ready ->
    ready
}
