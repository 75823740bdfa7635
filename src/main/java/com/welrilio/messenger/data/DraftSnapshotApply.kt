package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

/** Applies a recovered draft only while its request is still the selected one. */
internal suspend fun ChatRepository.applyDraftSnapshot(
    conversationId: String,
    request: Long,
    version: Long,
) {
    try {
        val snapshot = withContext(ioDispatcher) { flushAndRecoverDraft(conversationId) }
        if (request != selection) return
        // Apply only while no other version has been recorded since; a missing entry counts as 0.
        if ((draftVersions[conversationId] ?: 0L) == version) {
            draftSnapshots[conversationId] = snapshot
            // A clear recorded at this same version shows empty text instead of the recovered
            // text.
            _draft.value = if (clearedDraftVersions[conversationId] == version) "" else snapshot.text
        }
        // An entry still pending after the flush means the draft is not saved yet.
        _draftSaveError.value = if (draftPersistence.latest(conversationId) != null) uiText(
            R.string.copy_e8d07c9e2f8c,
            "Черновик пока не сохранён. Проверь состояние защиты."
        ) else null
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation is not reported as a draft error.
        throw cancelled
    } catch (exception: Exception) {
        if (request == selection) _draftSaveError.value = uiText(
            R.string.copy_104ab0c6c37d,
            "Не удалось открыть защищённый черновик. Данные сохранены."
        )
    }
}
