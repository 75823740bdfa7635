package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Top-level vals give each slot one lambda instance for the app's lifetime, so callers pass an
 * equal argument on every recomposition instead of a fresh lambda. The RowScope receiver matches
 * the content slot of Material3 buttons.
 */
internal val cancelTextButton: @Composable RowScope.() -> Unit =
    { Text(uiText(R.string.copy_8fbe9b75cbdf, "Отмена")) }

internal val wordsAndDeedsTextButton: @Composable RowScope.() -> Unit =
    { Text(uiText(R.string.copy_f4bc40f36f9b, "Слова и дела")) }

internal val replyText: @Composable () -> Unit = { Text(uiText(R.string.copy_b9af23eeff5d, "Ответить")) }
internal val replyIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.REPLY) }
internal val editText: @Composable () -> Unit = { Text(uiText(R.string.copy_b8b151d41743, "Изменить")) }
internal val editIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.EDIT) }
internal val forwardText: @Composable () -> Unit = { Text(uiText(R.string.copy_1b7478f4a5fd, "Переслать")) }
internal val forwardIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.FORWARD) }
internal val copyText: @Composable () -> Unit = { Text(uiText(R.string.copy_1ecddf40bfeb, "Копировать")) }
internal val copyIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.COPY) }
internal val pencilBookmarkIcon: @Composable () -> Unit = { PencilBookmarkIcon() }
/**
 * Uses the same string as recallWordsSettingsText, but this one is tinted with the error color and
 * has no RowScope receiver, so the two are not interchangeable.
 */
internal val recallWordsErrorText: @Composable () -> Unit =
    { Text(uiText(R.string.recall_words, "Забрать свои слова обратно"), color = MaterialTheme.colorScheme.error) }
/**
 * Destructive actions use the theme's error color, like recallWordsErrorText and deleteSelfText.
 */
internal val deleteAllIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.DELETE_ALL, MaterialTheme.colorScheme.error) }
internal val deleteSelfText: @Composable () -> Unit =
    { Text(uiText(R.string.copy_6be1717ae6b1, "Удалить у себя"), color = MaterialTheme.colorScheme.error) }
internal val deleteLocalIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.DELETE_LOCAL, MaterialTheme.colorScheme.error) }

internal val recallWordsSettingsText: @Composable RowScope.() -> Unit =
    { Text(uiText(R.string.recall_words, "Забрать свои слова обратно")) }

/**
 * Shows the same text as cancelTextButton but is a separate instance, so a wording change must
 * touch both.
 */
internal val cancelSettingsTextButton: @Composable RowScope.() -> Unit =
    { Text(uiText(R.string.copy_8fbe9b75cbdf, "Отмена")) }

internal val messageDisappearsText: @Composable () -> Unit = {
    Text(uiText(R.string.copy_2d6ddf1d25b3, "Сообщение исчезнет у всех. У тех, кто сейчас офлайн, — после подключения. Сохранённые собеседником копии останутся у него."))
}
