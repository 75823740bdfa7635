package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException

internal suspend fun ChatRepository.deleteLocallyEach(
    ids: LinkedHashSet<String>,
    selected: List<Message>,
    completed: LinkedHashSet<String>
) {
    // Each id is handled on its own. A failure sets the error and the loop continues, so completed
    // gets only the ids that got through.
    ids.forEach { id ->
        try {
            check(canSynchronize())
            if (database.readSelectedMessages(selected.first().conversationId, setOf(id)).singleOrNull() != null) {
                database.deleteLocally(id)
            }
            completed.add(id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _draftSaveError.value = uiText(R.string.copy_e72dd3fc933e, "Не удалось сохранить удаление. Сообщение осталось в переписке. Попробуй ещё раз.")
        }
    }
}
