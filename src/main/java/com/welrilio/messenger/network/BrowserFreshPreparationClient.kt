package com.welrilio.messenger.network

/**
 * Only a 409 with this code, no authentication demand and no block counts as pending; any other
 * failure is treated differently.
 */
fun TransportException.isFreshReadinessPending(): Boolean {
    return httpStatus == 409 &&
        errorCode == "fresh_readiness_pending" &&
        !authenticationRequired &&
        !blocked
}
