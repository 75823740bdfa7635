package com.welrilio.messenger.touch

/** The contact area of a finger: an ellipse (or circle) with full axes as fractions of the width. */
data class ContactShape(val kind: String, val major: Float, val minor: Float, val angle: Float)

/** One finger on the shared field: pointer id (0..31), position as fractions (0..1), and its shape. */
data class ContactPoint(val id: Int, val x: Float, val y: Float, val g: ContactShape)
