/*
 * Packages a client and access lease into a no-argument function that runs AccountFlow's access
 * check.
 */
package com.welrilio.messenger.network

private class AccountCheckAccess(
    private val client: BrowserLinkClient,
    private val lease: DeviceCredentialStore.AccessLease,
) : () -> Unit {
    override fun invoke() = AccountFlow.checkAccess(client = client, lease = lease)
}
