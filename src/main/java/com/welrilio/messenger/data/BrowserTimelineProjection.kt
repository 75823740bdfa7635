/*
 * Binds a database and an owner so projection can be passed around as a function. invoke runs
 * projectDeviceMessages and returns its Boolean. project runs the targeted pass through
 * BrowserProjectionResult.apply and returns its result object.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import com.welrilio.messenger.network.BrowserDeviceContextState

class BrowserTimelineProjection(
    private val database: MessageDatabase,
    private val owner: String,
) : (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean {
    override fun invoke(
        state: BrowserDeviceContextState,
        engine: PrimaryDeviceMessages,
        policy: PrimaryDeviceMessages.Policy,
    ): Boolean = database.projectDeviceMessages(
        owner,
        state,
        engine,
        policy,
    )

    /**
     * Unlike invoke, this result records which context and target were synced, so a caller can
     * check them with accepted.
     */
    fun project(
        state: BrowserDeviceContextState,
        engine: PrimaryDeviceMessages,
        policy: PrimaryDeviceMessages.Policy,
        target: String,
    ): BrowserProjectionResult = BrowserProjectionResult.apply(
        database,
        owner,
        state,
        engine,
        policy,
        target,
    )
}
