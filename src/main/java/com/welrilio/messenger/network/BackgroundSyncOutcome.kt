/*
 * Possible results of a background sync pass for its caller to act on.
 */
package com.welrilio.messenger.network

enum class BackgroundSyncOutcome { COMPLETE, RETRY, FAILURE, CONTINUE }
