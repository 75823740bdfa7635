/*
 * Turns a found number profile into a number-contact command and queues it through the view model,
 * then reports back through caller-owned states: queued becomes true on success, error gets a
 * message on failure, and sending is cleared in every case.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.R
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.ShumNumberProfile
import com.welrilio.messenger.i18n.uiText
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun sendShumNumberSearch(
    viewModel: ChatViewModel,
    owner: String,
    found: ShumNumberProfile,
    contact: PersonalContact?,
    queued: MutableState<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    try {
        // The revision comes from the saved contact when one exists, else from the profile.
        val command = JSONObject()
            .put("kind", "number-contact")
            .put("number", found.number)
            .put("revision", if (contact != null) contact.revision else found.revision)
        viewModel.enqueueShumNumberCommand(owner, command)
        queued.value = true
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a save error.
        throw cancelled
    } catch (e: Exception) {
        error.value = uiText(R.string.copy_1a92928caeef, "Не удалось сохранить запрос. Попробуй ещё раз.")
    } finally {
        sending.value = false
    }
}
