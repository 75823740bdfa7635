/*
 * Pairs a MotionCurve with a mirror flag, a pivot and a four-value source defaulting to 0, 0, 1,
 * 1.
 */
package com.welrilio.messenger.gestures

data class GestureLayer(val mirror: Boolean, val pivotX: Float, val pivotY: Float, val curve: MotionCurve, val source: List<Float> = listOf(0f, 0f, 1f, 1f))
