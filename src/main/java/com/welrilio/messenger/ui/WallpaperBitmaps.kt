/*
 * Holds the pattern bitmap used to draw a chat wallpaper.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap

internal data class WallpaperBitmaps(val pattern: Bitmap)
