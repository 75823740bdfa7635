/*
 * Holds the outcome of one projection pass: whether more messages remain and, only when the pass
 * reports a sync, the context id and target it synced. Results come from apply, or from
 * continuation when no sync is recorded. Callers then use accepted to confirm that a given context
 * and target were the ones synced.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import com.welrilio.messenger.network.BrowserDeviceContextState

class BrowserProjectionResult private constructor(
    val more: Boolean,
    private val context: String?,
    private val target: String?,
) {
    /**
     * Continuation results and unsynced passes keep null fields, so this check always returns
     * false for them.
     */
    fun accepted(context: String, target: String): Boolean =
        this.context == context && this.target == target

    companion object {
        fun continuation(more: Boolean): BrowserProjectionResult =
            BrowserProjectionResult(more, null, null)

        fun apply(
            database: MessageDatabase,
            owner: String,
            state: BrowserDeviceContextState,
            engine: PrimaryDeviceMessages,
            policy: PrimaryDeviceMessages.Policy,
            target: String,
        ): BrowserProjectionResult {
            val (more, synced) = database.projectDeviceMessagesResult(
                owner,
                state,
                engine,
                policy,
                target,
            )
            // The context and target are kept only when synced is true.
            return BrowserProjectionResult(
                more,
                state.descriptor.contextId.takeIf { synced },
                target.takeIf { synced },
            )
        }
    }
}
