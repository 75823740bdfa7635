package com.welrilio.messenger.ui

/**
 * Private to this file.
 */
private enum class NearbyPage { HOME, DIRECT, PEOPLE, QUEUE, PREPARATION, HELP }
