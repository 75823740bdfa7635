/*
 * Keeps the highest revision per identity and peer, and accepts only strictly newer revisions that
 * commit reports as stored.
 */
package com.welrilio.messenger.notifications

import android.content.Context

internal object ContactPushReceipts {
    @Synchronized
    fun record(context: Context, identity: String, peer: String, revision: Long): Boolean {
        val preferences = context.getSharedPreferences("contact_push_receipts", Context.MODE_PRIVATE)
        val key = "$identity:$peer"
        // A pair not seen before reads as 0, so zero or negative revisions are always rejected.
        if (revision <= preferences.getLong(key, 0)) return false
        return preferences.edit().putLong(key, revision).commit()
    }
}
