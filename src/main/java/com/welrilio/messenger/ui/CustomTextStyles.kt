/*
 * Keeps up to 20 custom text styles per owner as a JSON array in private shared preferences, and
 * offers a Compose dialog for creating or editing one. read is lenient and returns whatever valid
 * entries it finds, while write rejects an invalid list by throwing before anything is stored.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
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

class CustomTextStyles(context: Context, owner: String) {
    private val preferences = context.getSharedPreferences(
        "text-style-presets",
        Context.MODE_PRIVATE,
    )
    /**
     * All owners share one preferences file, and each owner has its own key.
     */
    private val key = "styles:$owner"

    /**
     * Any parse failure, such as malformed JSON or a missing field, yields an empty list, not a
     * partial one. The 20-entry cap applies before filtering, so 25 stored entries with 3 invalid
     * among the first 20 give 17; for duplicate ids, the first is kept.
     */
    fun read(): List<CustomTextStyle> = runCatching {
        val array = JSONArray(preferences.getString(key, "[]"))
        buildList {
            // At most 20 stored entries are read.
            for (index in 0 until minOf(array.length(), 20)) {
                val item = array.getJSONObject(index)
                add(
                    CustomTextStyle(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        instruction = item.getString("instruction"),
                    ),
                )
            }
        }.filter { style ->
            style.id.startsWith("custom:")
                && style.name.length in 1..32
                && style.instruction.length in 1..1000
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    /**
     * Replaces the owner's whole stored list. Ids are not checked for the "custom:" prefix here,
     * and read drops any that lack it.
     */
    fun write(styles: List<CustomTextStyle>) {
        require(
            styles.size <= 20
                && styles.map { it.id }.distinct().size == styles.size,
        )
        val payload = JSONArray()
        styles.forEach { style ->
            require(
                style.name.isNotBlank()
                    && style.name.length <= 32
                    && style.instruction.isNotBlank()
                    && style.instruction.length <= 1000,
            )
            payload.put(
                JSONObject()
                    .put("id", style.id)
                    .put("name", style.name)
                    .put("instruction", style.instruction),
            )
        }
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException; the per-style checks above run first, so a bad style stores
        // nothing.
        check(preferences.edit().putString(key, payload.toString()).commit())
    }
}

@Composable
fun CustomTextStyleDialog(
    style: CustomTextStyle?,
    onSave: (CustomTextStyle) -> Unit,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // Keyed on the id, so passing a different style resets the fields; a null style starts empty,
    // for a new one.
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
        // New styles get "custom:" plus a random UUID, so read keeps them; the trimmed values stay
        // non-empty because the button is enabled only for non-blank text.
        ShumButton(
            text = uiText(R.string.text_style_custom_save, "Сохранить"),
            onClick = { onSave(CustomTextStyle(style?.id ?: "custom:${UUID.randomUUID()}", name.trim(), instruction.trim())) },
            enabled = name.isNotBlank() && instruction.isNotBlank(),
            testTag = "custom-style-save"
        )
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
