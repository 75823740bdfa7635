package com.welrilio.messenger.media

import android.content.Context
import kotlin.jvm.internal.Ref

/**
 * Returns null and removes nothing when no clip was saved.
 */
private suspend fun cleanup(prepared: Ref.ObjectRef<VideoClip?>, app: Context, owner: String): Unit? = prepared.element?.let { PhotoFiles(app, owner).remove(it) }
