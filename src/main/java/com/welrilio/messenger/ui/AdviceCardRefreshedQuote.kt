/*
 * Rereads the cache after a refresh so the card shows new data.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.advice.AdviceQuote
import com.welrilio.messenger.advice.DailyAdvice

internal fun adviceCardRefreshedQuote(store: DailyAdvice): AdviceQuote? = store.cached()
