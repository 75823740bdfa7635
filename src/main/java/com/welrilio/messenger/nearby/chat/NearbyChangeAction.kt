/*
 * Returns a lambda that passes each Boolean it gets on to change.
 */
package com.welrilio.messenger.nearby.chat

private fun NearbySealedUi.changeAction(): (Boolean) -> Unit = { enabled -> change(enabled) }
