/*
 * Shows a dialog for picking or clearing the profile mood and saving the choice through a
 * caller-supplied suspend callback. ProfileMoodPicker keeps the chosen id, a saving flag and an
 * error message in Compose state. Its save lambda runs onSave in a coroutine and closes the dialog
 * only on success. Each row is a ProfileMoodOption that writes its id back into that shared
 * selection.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.data.ProfileMood
import com.welrilio.messenger.data.getProfileMoodLabels
import com.welrilio.messenger.i18n.uiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun ProfileMoodPicker(
    mood: ProfileMood?,
    onDismiss: () -> Unit,
    onSave: suspend (String?) -> Unit,
) {
    // Preselect the current mood only while it still has an active label.
    var selected by rememberSaveable {
        // A mood whose labelAt returns null for the current time starts the dialog with the
        // no-status row selected. Being saveable, the selection survives configuration changes,
        // unlike saving and error.
        mutableStateOf(mood?.takeIf { it.labelAt(System.currentTimeMillis()) != null }?.id)
    }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Outside taps and back presses are ignored while a save is running, so the coroutine's result
    // is never lost behind a closed dialog.
    val dismiss = { if (!saving) onDismiss() }
    // Flips saving on before launching, which disables the buttons and rows and blocks a second
    // concurrent save.
    val save: () -> Unit = {
        saving = true
        error = null
        scope.launch {
            try {
                onSave(selected)
                // Reached only when onSave returns normally; a thrown exception keeps the dialog
                // open with the error shown.
                onDismiss()
            } catch (err: CancellationException) {
                // Rethrowing cancellation lets the remembered scope cancel the save when the
                // dialog leaves composition, instead of reporting it as a save error.
                throw err
            } catch (err: Exception) {
                // Falls back to a localized message when the exception carries no text.
                error = err.message ?: uiText(R.string.copy_d88c4f3b33b8, "Не удалось сохранить. Попробуй ещё раз.")
            } finally {
                // Runs on success, failure and cancellation alike, so the controls always become
                // usable again.
                saving = false
            }
        }
    }

    ShumAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            ShumSettingsButton(
                onClick = save,
                modifier = Modifier.testTag("save-mood"),
                enabled = !saving,
            ) {
                if (saving) InlineSignalTape()
                Text(
                    if (saving) uiText(R.string.copy_9c27c381dd8b, "Сохраняем…")
                    else uiText(R.string.copy_b4d30cae5289, "Сохранить"),
                )
            }
        },
        dismissButton = {
            ShumSettingsButton(onClick = onDismiss, enabled = !saving, secondary = true) { Text("Отмена") }
        },
        title = { Text("Статус профиля") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    uiText(R.string.copy_3fa35e2997bd, "Видят твои «Свои». На 24 часа."),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The height cap keeps a long mood list scrollable inside the dialog, and
                // selectableGroup exposes the rows to accessibility as one radio group.
                LazyColumn(
                    Modifier
                        .heightIn(max = 360.dp)
                        .selectableGroup()
                        .testTag("mood-choices"),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The leading null is the no-status row; labels with keys a and b give [null,
                    // a, b], three rows.
                    val options = listOf(null) + getProfileMoodLabels().keys
                    // Keys are the mood ids, with null mapped to "none", so rows keep their
                    // identity if the label map changes.
                    items(
                        count = options.size,
                        key = { options[it] ?: "none" },
                        contentType = { null },
                    ) { index ->
                        val id = options[index]
                        // The no-status text is used for the null row and also for any id the
                        // label map does not return.
                        val label = id?.let(getProfileMoodLabels()::get)
                            ?: uiText(R.string.copy_bad51b929a6c, "Без статуса")
                        // Selecting a row also clears any earlier save error, since the user is
                        // changing the request.
                        ProfileMoodOption(
                            label = label,
                            selected = selected == id,
                            enabled = !saving,
                            modifier = Modifier.testTag("mood-option-${id ?: "none"}"),
                            onSelect = {
                                selected = id
                                error = null
                            },
                        )
                    }
                }
                // The error appears under the list and stays until the next selection or save
                // attempt.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

@Composable
fun ProfileMoodOption(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
) {
    // Clip comes before background and selectable, so the tint and the click ripple both follow
    // the rounded corners. The 48 dp minimum height keeps a usable touch target.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent,
            )
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null because the whole row handles selection; the button is only an
        // indicator.
        RadioButton(
            selected = selected,
            onClick = null,
            modifier = Modifier.size(24.dp).testTag("mood-option-indicator"),
            enabled = enabled,
        )
        // fill = false lets a short label keep its natural width while a long one still wraps
        // within the row.
        Text(
            label,
            modifier = Modifier.weight(1f, fill = false).testTag("mood-option-label"),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
