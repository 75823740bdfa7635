/*
 * Exception whose message is shown to the user for music failures.
 */
package com.welrilio.messenger.media

internal class VkMusicFailure(message: String) : Exception(message)
