/*
 * A no-argument action that tells the held discovery session to retry each time it runs.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicDiscoverySession
import com.welrilio.messenger.media.MusicSelection

private class RetryAction(
    private val session: MusicDiscoverySession<MusicSelection>,
) : () -> Unit {
    override fun invoke() {
        session.retry()
    }
}
