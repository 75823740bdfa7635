/*
 * Supplies the card's first quote from the store's cache.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.advice.AdviceQuote
import com.welrilio.messenger.advice.DailyAdvice

internal fun adviceCardInitialQuote(store: DailyAdvice): AdviceQuote? = store.cached()
