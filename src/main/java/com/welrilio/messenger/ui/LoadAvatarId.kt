package com.welrilio.messenger.ui

import android.content.Context

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.touch.TouchUi

import kotlin.io.use

/**
 * Resolve the remote peer's avatar id for the session's conversation, or null when the snapshot,
 * the conversation or its peer is missing.
 */
internal suspend fun loadAvatarId(context: Context, session: TouchUi): String? {
  // The database is closed by use after the lookup, even if it throws.
  return MessageDatabase(context)
    .use { database ->
      val snapshot = socialSnapshot(database)
      // Only the first conversation matching session.chat is used.
      snapshot?.conversations?.firstOrNull { it.conversationId == session.chat }?.peer?.avatarId
    }
}
