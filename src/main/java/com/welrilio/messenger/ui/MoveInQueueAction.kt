/*
 * Suspend function object that asks BackgroundMusic to reorder its queue by two string keys.
 */
package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.media.BackgroundMusic

private class MoveInQueueAction(private val context: Context?) : suspend (String, String) -> Unit {
    override suspend fun invoke(firstKey: String, secondKey: String) {
        // A false result throws IllegalStateException.
        check(BackgroundMusic.moveInQueue(context!!, firstKey, secondKey))
    }
}
