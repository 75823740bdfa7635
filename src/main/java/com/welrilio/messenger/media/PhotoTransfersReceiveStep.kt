/*
 * The suspending step has an empty body, so calling it returns at once with no effect.
 */
package com.welrilio.messenger.media

internal suspend fun photoTransfersReceiveStep() {
}
