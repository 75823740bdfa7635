/*
 * Builds an HTTP transport whose header lambda checks activation and device identity before
 * loading the owner's stored credential.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.ActivationStore

internal fun authenticatedTransport(
    context: Context,
    owner: String = DeviceIdentity(context).id,
) = HttpMessageTransport(NetworkConfig.fromBuild()) {
    // check throws IllegalStateException if activation was lost or the device id no longer matches
    // owner.
    check(ActivationStore(context).isActivated && DeviceIdentity(context).id == owner)
    // A missing credential becomes a non-retryable error flagged as requiring sign-in.
    DeviceCredentialStore(context).load(owner)?.authorizationHeader
        ?: throw TransportException(
            "Sign in required",
            retryable = false,
            authenticationRequired = true,
        )
}
