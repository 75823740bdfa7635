/*
 * Tracks which stage a music search has reached, including failure.
 */
package com.welrilio.messenger.media

enum class MusicSearchPhase { IDLE, DEBOUNCING, SEARCHING, COMPLETE, FAILED }
