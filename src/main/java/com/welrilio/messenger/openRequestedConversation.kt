/*
 * Acts on a conversation requested from notification navigation once the user is activated and
 * social mode is off. The general conversation and any direct conversation already in the list are
 * opened through the chat view model. Each callback closes the participants and conversations
 * panels, and the request is marked handled. An unknown id only triggers a sync retry and leaves
 * the request pending, so a later call can open it once the list contains it.
 */
package com.welrilio.messenger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrilio.messenger.data.DirectConversation

internal fun openRequestedConversation(
    activity: MainActivity,
    socialEnabled: State<Boolean>,
    activated: MutableState<Boolean>,
    showParticipants: MutableState<Boolean>,
    showConversations: MutableState<Boolean>,
    conversations: State<List<DirectConversation>>
) {
    // Each early return leaves the request pending for a later call.
    if (socialEnabled.value) return
    val conversationId = activity.requestedConversationId ?: return
    if (!activated.value) return
    // The network config's general conversation id is checked before the direct list is searched.
    if (conversationId == activity.networkConfig.conversationId) {
        activity.chatViewModel.openGeneralConversation {
            showParticipants.value = false
            showConversations.value = false
        }
        activity.notificationNavigationHandled()
    } else if (conversations.value.any { conversation ->
            conversation.conversationId == conversationId
        }) {
        activity.chatViewModel.selectConversation(conversationId) {
            showParticipants.value = false
            showConversations.value = false
        }
        activity.notificationNavigationHandled()
    } else {
        activity.chatViewModel.retrySync()
    }
}
