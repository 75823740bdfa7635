package com.welrilio.messenger.gestures

/** One gesture's motion: its layers, scene curve, haptic pulses and optional impact point. */
data class GestureAnimation(
    val durationMs: Int,
    val layers: List<GestureLayer>,
    val scene: MotionCurve,
    val haptics: List<GestureHaptic>,
    val impactMs: Int?,
    val logicalViewport: Boolean,
    val contact: List<Float>,
)
