/*
 * Reads the store's cached quote, which may be null.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.advice.AdviceQuote
import com.welrilio.messenger.advice.DailyAdvice

internal fun adviceCardCachedQuote(store: DailyAdvice): AdviceQuote? = store.cached()
