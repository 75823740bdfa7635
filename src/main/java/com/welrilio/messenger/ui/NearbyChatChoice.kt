package com.welrilio.messenger.ui

/** A personal chat offered for nearby messaging: its conversation id and title. */
data class NearbyChatChoice(val id: String, val title: String)
