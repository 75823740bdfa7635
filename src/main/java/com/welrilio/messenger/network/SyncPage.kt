/*
 * Holds one batch of remote messages together with a numeric cursor.
 */
package com.welrilio.messenger.network

data class SyncPage(val messages: List<RemoteMessage>, val nextCursor: Long)
