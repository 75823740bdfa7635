/*
 * Fixed tile size in dp and opacity for the sphynx wallpaper style.
 */
package com.welrilio.messenger.ui

object SphynxWallpaperStyle {
    const val TILE_DP = 640f
    const val OPACITY = 0.42f
}
