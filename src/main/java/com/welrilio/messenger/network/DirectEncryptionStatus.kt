package com.welrilio.messenger.network

/**
 * Describes an encryption state as a required label plus an optional code and restart token. It
 * carries capability and condition flags that all default to false, so callers set only the flags
 * that apply.
 */
data class DirectEncryptionStatus(
    val label: String,
    val code: String? = null,
    val ready: Boolean = false,
    val canStart: Boolean = false,
    val canVerify: Boolean = false,
    val restartToken: String? = null,
    val canRetry: Boolean = false,
    val canRecover: Boolean = false,
    val groupKeysChanged: Boolean = false,
    val groupUpdating: Boolean = false,
    val waitingForConnection: Boolean = false,
    val needsAttention: Boolean = false
)
