package com.welrilio.messenger.network

/** An approval (or its cancellation) for deviceId whose outcome on the server is still unknown. */
class BrowserLinkPendingApprovalException(val deviceId: String, cause: Throwable) : Exception(cause.message, cause)
