/*
 * A no-argument action that asks the held discovery session for more results each time it runs.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicDiscoverySession
import com.welrilio.messenger.media.MusicSelection

private class MoreAction(
    private val session: MusicDiscoverySession<MusicSelection>,
) : () -> Unit {
    override fun invoke() {
        session.more()
    }
}
