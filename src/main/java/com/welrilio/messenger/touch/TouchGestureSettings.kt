/*
 * Opens a settings screen from any Context. On devices whose manufacturer string matches one of
 * three names it tries a vendor-specific activity first, and otherwise it goes straight to the
 * general system settings.
 */
package com.welrilio.messenger.touch

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

object TouchGestureSettings {
    fun isXiaomi(): Boolean = Build.MANUFACTURER.lowercase() in setOf("xiaomi", "redmi", "poco")

    fun open(context: Context) {
        if (isXiaomi()) {
            try {
                context.startActivity(
                    Intent("com.miui.gamebooster.action.ACCESS_MAINACTIVITY")
                        .setPackage("com.miui.securitycenter")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                return
            } catch (_: Throwable) {
            }
        }
        // Reached when the vendor activity is absent or throws, and failures here are swallowed as
        // well.
        try {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) {
        }
    }
}
