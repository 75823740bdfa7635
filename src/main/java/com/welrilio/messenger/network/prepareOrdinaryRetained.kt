/*
 * Builds a fresh initial preparation from the stored intent and core, sends it to the server,
 * parses the reply and passes it to the coordinator. Session snapshots are compared after the
 * request and again after the coordinator step and check.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.FreshInitialPreparation

internal suspend fun BrowserFreshPreparationClient.Session.prepareOrdinaryRetained():
    FreshInitialPreparation.Preparation {
    // Every snapshot here passes true, so all three comparisons use the same kind of snapshot.
    val before = snapshot(true)
    val intent = checkNotNull(before.intent)
    val freshCore = checkNotNull(before.core) { "fresh_initial_core_missing" }
    val core = FreshInitialPreparation.core(
        freshCore,
        before.authority,
        intent,
        System.currentTimeMillis()
    )
    val persisted = FreshInitialPreparation.Result(
        "preparing",
        core,
        null
    )
    // The request body is the key of a provisional preparing result, and the call throws if that
    // key is null.
    val bytes = request(
        HttpMessageTransport.FreshInitialOperation.PREPARATION,
        persisted.key()!!
    )
    val after = snapshot(true)
    unchanged(before, after)
    val preparation = FreshInitialPreparation.preparation(
        bytes,
        after.authority,
        intent,
        freshCore,
        System.currentTimeMillis()
    )
    coordinator.prepareOrdinary(
        preparation.core.normalizedJson(),
        preparation.capabilities
    )
    check.invoke()
    unchanged(after, snapshot(true))
    return preparation
}
