/*
 * Returns a lambda that passes each id it gets on to cancel.
 */
package com.welrilio.messenger.nearby.chat

private fun NearbySealedUi.cancelAction(): (String) -> Unit = { id -> cancel(id) }
