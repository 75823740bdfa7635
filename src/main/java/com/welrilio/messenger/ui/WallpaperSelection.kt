/*
 * Keeps the chosen chat wallpaper in observable Compose state. It loads the choice once from
 * shared preferences and writes each later change back to them.
 */
package com.welrilio.messenger.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object WallpaperSelection {
    var current: ChatWallpaperChoice by mutableStateOf(ChatWallpaperChoice.ORIGINAL)
        private set
    private var initialized = false

    @Synchronized
    fun bind(context: Context) {
        // Only the first call reads storage, so later calls never overwrite a choice already set
        // by save.
        if (initialized) return
        current = ChatWallpaperChoice.fromStorage(context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).getString(KeySelected, null))
        initialized = true
    }

    fun save(context: Context, choice: ChatWallpaperChoice) {
        context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).edit()
            .putString(KeySelected, choice.id).apply()
        // apply() commits to disk asynchronously, but observers see the new choice here at once.
        current = choice
        SelectedWallpaperAsset.clear()
    }

    private const val PrefsName = "chat-wallpaper"
    private const val KeySelected = "selected"
}
