/*
 * Passes the old-send check to FreshOrdinaryWriter, using the database's writable handle for this
 * owner and conversation.
 */
package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase

object FreshOrdinaryFence {
    fun requireOldSendAllowed(database: MessageDatabase, owner: String, conversation: String){
        FreshOrdinaryWriter.requireOldSendAllowed(database.writableDatabase, owner, conversation)
    }
}
