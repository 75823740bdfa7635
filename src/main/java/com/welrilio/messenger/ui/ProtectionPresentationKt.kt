/*
 * Maps a direct encryption status to one presentation, and earlier checks take priority.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.network.DirectEncryptionStatus

internal fun protectionPresentation(state: DirectEncryptionStatus, loading: Boolean): ProtectionPresentation {
    // While loading, no status flag is consulted.
    if (loading) return ProtectionPresentation.AUTOMATIC
    return when {
        // Problem flags win over ready, so ready with groupKeysChanged gives ATTENTION.
        state.needsAttention || state.restartToken != null || state.canRecover || state.groupKeysChanged ->
            ProtectionPresentation.ATTENTION
        state.ready -> ProtectionPresentation.PROTECTED
        state.groupUpdating || state.waitingForConnection -> ProtectionPresentation.AUTOMATIC
        // canRetry counts only when the status is not ready, updating or waiting.
        state.canRetry -> ProtectionPresentation.ATTENTION
        else -> ProtectionPresentation.AUTOMATIC
    }
}
