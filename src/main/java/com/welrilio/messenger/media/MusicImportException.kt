/*
 * Signals a rejected audio import carrying a message for the user.
 */
package com.welrilio.messenger.media

class MusicImportException(message: String) : IllegalArgumentException(message)
