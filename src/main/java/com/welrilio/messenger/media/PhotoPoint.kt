package com.welrilio.messenger.media

/** A point of a drawn stroke, as fractions (0..1) of the photo's width and height. */
data class PhotoPoint(val x: Float, val y: Float)
