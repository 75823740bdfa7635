package com.welrilio.messenger.notifications

import com.google.firebase.FirebaseApp

/**
 * Push delivery is on when this build set up Firebase (its default app exists); otherwise the
 * direct notification service stands in.
 */
internal data class PushConfig(val isEnabled: Boolean) {
    companion object {
        fun fromBuild() = PushConfig(runCatching { FirebaseApp.getInstance() }.isSuccess)
    }
}
