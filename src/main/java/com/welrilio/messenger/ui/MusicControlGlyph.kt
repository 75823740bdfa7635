/*
 * Four states a music control can draw, two of them waiting states.
 */
package com.welrilio.messenger.ui

enum class MusicControlGlyph { PLAY, PAUSE, FILE_LOADING, STREAM_BUFFERING }
