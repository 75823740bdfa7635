/*
 * Suspending callback that asks the library to retry its load.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka

internal class RetryLoadAction(private val library: Shumoteka) : suspend () -> Unit {
    override suspend fun invoke() {
        library.retryLoad()
    }
}
