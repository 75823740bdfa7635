package com.welrilio.messenger.ui

import android.graphics.Bitmap

/** Bitmap rim + transparent-window mask for a circular/hole video note. */
internal data class HoleArtwork(val rim: Bitmap, val mask: Bitmap)
