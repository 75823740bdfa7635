package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

import java.util.UUID

@Composable
fun CustomTextStyleDialog(
    style: CustomTextStyle?,
    onSave: (CustomTextStyle) -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Keyed on the style id, so opening a different style resets both fields, while recomposition
    // for the same style keeps edits.
    var name by remember(style?.id) { mutableStateOf(style?.name.orEmpty()) }
    var instruction by remember(style?.id) { mutableStateOf(style?.instruction.orEmpty()) }
    ShumPanelDialog(
        title = uiText(R.string.text_style_custom, "Свой стиль"),
        onDismiss = onDismiss,
        icon = ProfileIcons.Edit
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { if (it.length <= 32) name = it },
            modifier = Modifier.fillMaxWidth().testTag("custom-style-name"),
            label = { Text(uiText(R.string.text_style_custom_name, "Название стиля")) },
            singleLine = true
        )
        OutlinedTextField(
            value = instruction,
            onValueChange = { if (it.length <= 1_000) instruction = it },
            modifier = Modifier.fillMaxWidth().testTag("custom-style-instruction"),
            label = { Text(uiText(R.string.text_style_custom_instruction, "Что нужно сделать с текстом")) },
            supportingText = { Text("${instruction.length}/1000") },
            maxLines = 6,
            minLines = 3
        )
        ShumButton(
            text = uiText(R.string.text_style_custom_save, "Сохранить"),
            onClick = { onSave(CustomTextStyle(style?.id ?: "custom:${UUID.randomUUID()}", name.trim(), instruction.trim())) },
            enabled = name.isNotBlank() && instruction.isNotBlank(),
            testTag = "custom-style-save"
        )
        // Delete appears only when the caller supplies onDelete.
        if (onDelete != null) {
            ShumButton(
                uiText(R.string.text_style_custom_delete, "Удалить стиль"),
                onDelete,
                secondary = true,
                testTag = "custom-style-delete"
            )
        }
        ShumButton(
            uiText(R.string.copy_a7a4033657e8, "Закрыть"),
            onDismiss,
            secondary = true
        )
    }
}
