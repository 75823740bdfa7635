/*
 * Reports that no legacy nearby session is active; it always returns false.
 */
package com.welrilio.messenger.nearby.chat

internal fun nearbyLegacyActive(): Boolean = false
