package com.welrilio.messenger

const val SCREEN_TRANSITION_MILLIS = 250

/**
 * Back handling is enabled exactly when participants are shown.
 */
fun participantsBackEnabled(showParticipants: Boolean): Boolean {
    return showParticipants
}
