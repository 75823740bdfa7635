/*
 * Shows a dialog for editing a private note on a contact, then saving or clearing it through a
 * suspending callback. Each save launches a coroutine that disables the controls, calls onSave,
 * closes the dialog on success and shows the exception message on failure.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welrilio.messenger.R
import com.welrilio.messenger.data.validContactNote
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ContactNoteDialog(current: String, onDismiss: () -> Unit, onSave: suspend (String) -> Unit) {
    // Seeded from current only on first composition and kept across recreation; later changes to
    // current do not reset it.
    var text by rememberSaveable { mutableStateOf(current) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun save(value: String) {
        saving = true
        error = null
        // The scope is tied to this composition, so leaving it cancels an unfinished save.
        scope.launch {
            try {
                onSave(value)
                onDismiss()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation propagates instead of being shown as a save
                // failure.
                throw e
            } catch (e: Exception) {
                error = e.message ?: uiText(R.string.copy_f35b7e2a6cec, "Не удалось сохранить пометку")
            } finally {
                // Runs on success, failure and cancellation alike, so the controls always
                // re-enable.
                saving = false
            }
        }
    }
    ShumPanelDialog(uiText(R.string.copy_01755f6a1888, "Пометка для себя"), onDismiss, ProfileIcons.Note, !saving, "contact-note-dialog") {
        OutlinedTextField(text, { text = it; error = null }, Modifier.fillMaxWidth().testTag("contact-note-input"), enabled = !saving, label = { Text("Только вы видите эту пометку") }, supportingText = { Text("Необязательно. Например: «Алина, Берлин» или «рабочий канал».") }, isError = !validContactNote(text), singleLine = true)
        // Deleting saves an empty string; the button appears only when a note already exists.
        if (current.isNotBlank()) TextButton({ save("") }, Modifier.testTag("delete-contact-note"), enabled = !saving) { Text("Удалить пометку", color = MaterialTheme.colorScheme.error) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (saving) SignalTapeProgress(Modifier.fillMaxWidth())
        // Enabled only for valid text whose trimmed form differs from current; with current
        // "work", typing "work " leaves it disabled. The untrimmed text is what gets passed to
        // onSave.
        ShumButton(if (saving) uiText(R.string.copy_9c27c381dd8b, "Сохраняем…") else uiText(R.string.copy_b4d30cae5289, "Сохранить"), { save(text) }, ProfileIcons.Edit, !saving && validContactNote(text) && text.trim() != current, testTag = "save-contact-note")
        ShumButton(uiText(R.string.copy_8fbe9b75cbdf, "Отмена"), onDismiss, null, !saving, secondary = true)
    }
}
