/*
 * Stores one compress flag in app-private shared preferences, and reads it as true when it was
 * never set.
 */
package com.welrilio.messenger.media

import android.content.Context

class PhotoSendSettings(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("photo-send-settings", Context.MODE_PRIVATE)

    var compress: Boolean
        get() = preferences.getBoolean("compress", true)
        set(value) = check(preferences.edit().putBoolean("compress", value).commit())
}
