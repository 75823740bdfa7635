/*
 * A parameterless callback that, when invoked, hands onCommand a confirmation title and a group
 * "add" request for one contact.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText

import org.json.JSONObject

internal class AddContactCommand(private val onCommand: (String, JSONObject) -> Unit,private val contact: PersonalContact,private val chat: SocialConversation) : () -> Unit {
override fun invoke() {
val title2 = uiText(R.string.copy_4754510cc491, "Добавить {0} в «{1}»? История до вступления будет недоступна.", contact.participant.displayName, chat.title)
// Extends the groupCommand payload for this chat with the contact's device id as the target.
val extra2 = groupCommand(chat, "add").put("targetDeviceId", contact.participant.deviceId)
onCommand(title2, extra2)
}
}
