/*
 * Player transport states; musicTransportState checks ERROR first, then BUFFERING.
 */
package com.welrilio.messenger.media

internal enum class MusicTransportStatus { PLAYING, PAUSED, BUFFERING, ERROR }
