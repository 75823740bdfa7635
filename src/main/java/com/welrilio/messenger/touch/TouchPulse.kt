package com.welrilio.messenger.touch

/**
 * Kind of a single touch beat: a press, a move, or a passive contact position update.
 */
enum class TouchPulse { DOWN, MOVE, CONTACT }
