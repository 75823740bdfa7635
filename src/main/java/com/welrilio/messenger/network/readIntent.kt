/*
 * Returns the current snapshot's intent, or null when none is recorded.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.FreshInitialPreparation

internal suspend fun BrowserFreshPreparationClient.Session.readIntent():
    FreshInitialPreparation.Intent? = snapshot().intent
