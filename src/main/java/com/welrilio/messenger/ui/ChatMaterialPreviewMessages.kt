package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.DeviceIdentity

internal fun chatMaterialPreviewMessages(app: Context, owner: String, chat: String): List<Message> = run {
    // Throws IllegalStateException unless this device's identity matches owner and no logout is
    // running.
    check(
        DeviceIdentity(app).id == owner &&
            !AccountStorage.loggingOut(app)
    )
    // The database is closed after reading at most 120 visible timeline messages.
    MessageDatabase(app, owner).use { it.readVisibleTimeline(chat, 120) }
}
