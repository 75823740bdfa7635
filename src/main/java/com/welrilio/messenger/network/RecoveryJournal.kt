package com.welrilio.messenger.network

/**
 * Persists the local recovery operation journal.
 */
interface RecoveryJournal {
    /**
     * Nullable result, so callers must handle having no stored operation.
     */
    fun load(): RecoveryOperation?
    fun save(operation: RecoveryOperation)
    fun clear()
}
