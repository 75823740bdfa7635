package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.location.PlaceMessage

// Opens the requested place if its message is already loaded, otherwise asks the view model to reveal it.
internal suspend fun openRequestedPlace(
    conversationViewModel: ChatViewModel,
    requestedPlaceClientId: State<String?>,
    currentMessages: State<List<Message>>,
    selectedPlace: MutableState<PlaceMessage?>,
) {
    // With no pending request there is nothing to open.
    val clientId = requestedPlaceClientId.value ?: return
    val location = currentMessages.value.firstOrNull { it.clientId == clientId }
    if (location != null) {
        selectedPlace.value = PlaceMessage.from(location)
        // The request is cleared only once its message is found, so it stays pending while
        // revealMessage loads it.
        conversationViewModel.requestedPlace.value = null
    } else {
        conversationViewModel.revealMessage(clientId)
    }
}
