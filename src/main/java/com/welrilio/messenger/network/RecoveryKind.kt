package com.welrilio.messenger.network

/** Kind of recovery operation. */
enum class RecoveryKind {
    SETUP,
    RESTORE,
}
