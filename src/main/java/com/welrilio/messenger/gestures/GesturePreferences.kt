/*
 * Holds three gesture toggles (effects, sound and haptics), each true by default, and loads them
 * from a private shared-preferences store named by STORE.
 */
package com.welrilio.messenger.gestures

import android.content.Context
import android.content.SharedPreferences

data class GesturePreferences(val effects: Boolean = true, val sound: Boolean = true, val haptics: Boolean = true) {
    companion object {
        private const val STORE = "gesture-effects"
        fun store(context: Context): SharedPreferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        /**
         * Keys missing from the store fall back to true, matching the constructor defaults.
         */
        fun read(context: Context): GesturePreferences {
            val preferences = store(context)
            return GesturePreferences(
                preferences.getBoolean("effects", true),
                preferences.getBoolean("sound", true),
                preferences.getBoolean("haptics", true)
            )
        }
    }
}
