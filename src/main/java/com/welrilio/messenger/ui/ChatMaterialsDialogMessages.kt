/*
 * Loads a window of visible chat messages for the materials dialog, after checking that the owner
 * is this device and no logout is running.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.DeviceIdentity

internal fun chatMaterialsDialogMessages(
    app: Context,
    owner: String,
    chat: String,
    limitState: MutableIntState
): List<Message> = run {
    check(
        DeviceIdentity(app).id == owner &&
            !AccountStorage.loggingOut(app)
    )
    // Reads one past the current limit so the dialog can tell whether more exist.
    MessageDatabase(app, owner).use { it.readVisibleTimeline(chat, limitState.intValue + 1) }
}
