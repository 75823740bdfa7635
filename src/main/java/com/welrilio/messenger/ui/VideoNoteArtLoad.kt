/*
 * Wraps HoleArt.load so video-note UI code can obtain its HoleArtwork.
 */
package com.welrilio.messenger.ui

import android.content.Context

internal fun videoNoteArtLoad(context: Context): HoleArtwork = HoleArt.load(context)
