package com.welrilio.messenger.data

import org.json.JSONObject

// The social cache extensions, in the form most callers use: the database as first argument.
internal fun socialValue(database: MessageDatabase, key: String) = database.socialValue(key)
internal fun putSocialValue(database: MessageDatabase, key: String, value: String) = database.putSocialValue(key, value)
internal fun socialSnapshot(database: MessageDatabase) = database.socialSnapshot()
internal fun socialConversation(database: MessageDatabase, id: String) = database.socialConversation(id)
internal fun protectionRequired(database: MessageDatabase, id: String) = database.protectionRequired(id)
internal fun groupEncryptionRequired(database: MessageDatabase, id: String) = database.groupEncryptionRequired(id)
internal fun directEncryptionRequired(database: MessageDatabase, id: String) = database.directEncryptionRequired(id)
internal fun <T> forSocialIdentity(database: MessageDatabase, deviceId: String, block: () -> T): T =
    database.forSocialIdentity(deviceId, block)
internal fun enqueueSocialOperation(database: MessageDatabase, command: JSONObject) = database.enqueueSocialOperation(command)
internal fun dismissSocialOperation(database: MessageDatabase, id: String) = database.dismissSocialOperation(id)
internal fun socialOperations(database: MessageDatabase) = database.socialOperations()
