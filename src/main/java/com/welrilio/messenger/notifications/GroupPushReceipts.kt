package com.welrilio.messenger.notifications

import android.content.Context

internal object GroupPushReceipts {
    /**
     * True only the first time an event is recorded for this identity, so a repeated push shows
     * nothing.
     */
    @Synchronized
    fun record(context: Context, identity: String, eventId: String): Boolean {
        val preferences = context.getSharedPreferences("group_push_receipts", Context.MODE_PRIVATE)
        val key = "$identity:$eventId"
        if (preferences.contains(key)) return false
        return preferences.edit().putBoolean(key, true).commit()
    }
}
