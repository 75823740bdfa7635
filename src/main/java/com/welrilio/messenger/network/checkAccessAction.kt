/*
 * Wraps a client access check for one lease and coroutine context into a deferred no-argument
 * action.
 */
package com.welrilio.messenger.network

import kotlin.coroutines.CoroutineContext

internal fun checkAccessAction(
    client: BrowserFreshPreparationClient,
    lease: DeviceCredentialStore.AccessLease,
    context: CoroutineContext
): () -> Unit = {
    client.checkAccess(
        lease,
        context
    )
}
