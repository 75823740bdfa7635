package com.welrilio.messenger

/**
 * Reordering constants changes their ordinals and default ordering.
 */
enum class MainDestination { CHAT, CONVERSATIONS, PARTICIPANTS }
