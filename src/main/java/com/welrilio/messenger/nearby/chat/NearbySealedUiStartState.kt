/*
 * Reads the sealed mode view for a start request's chat and expected owner.
 */
package com.welrilio.messenger.nearby.chat

import com.welrilio.messenger.nearby.relay.AndroidSealedMode

internal fun NearbySealedUi.readSealedState(request: NearbySealedUi.Start): AndroidSealedMode.View =
    mode.read(chat = request.chat, expected = request.owner)
