/*
 * Shows a language row that opens a dialog offering the device language, Russian or English.
 * Choosing one saves the code through AppLanguage, closes the dialog and recreates the hosting
 * activity: a MainActivity through recreateAtChatList, any other Activity through recreate. The
 * expanded and failed flags are remembered local state. An exception anywhere in that path only
 * sets failed, which adds an error line below the choices.
 */
package com.welrilio.messenger.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.MainActivity
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.AppLanguage
import com.welrilio.messenger.i18n.uiText

@Composable
fun LanguageSetting() {
    var expanded by remember { mutableStateOf(false) }
    SettingsKitAction(
        title = uiText(R.string.copy_2f56e3377f63, "Язык / Language"),
        artwork = "language",
        onClick = { expanded = true },
        tag = "language-settings"
    )
    // While the dialog is collapsed, this return keeps the remembered failed flag out of
    // composition, so failed starts again as false each time the dialog reopens.
    if (!expanded) return
    val context = LocalContext.current
    var failed by remember { mutableStateOf(false) }
    ShumPanelDialog(uiText(R.string.copy_df19962e1865, "Язык приложения"), onDismiss = { expanded = false }, testTag = "language-dialog") {
        Text(uiText(R.string.copy_7cfbbceead00, "Сообщения и имена останутся на том языке, на котором их написали."))
        listOf("system" to uiText(R.string.copy_3501f79e8c68, "Как на устройстве"), "ru" to uiText(R.string.copy_6da140fdd4be, "Русский"), "en" to "English").forEach { (code, label) ->
            ShumSettingsButton(onClick = remember(context, code) {
                {
                    // If AppLanguage.set throws, expanded stays true and the dialog stays open
                    // with the error; recreation runs only after a successful set.
                    try {
                        AppLanguage.set(context, code)
                        expanded = false
                        // Unwrap to the hosting activity so it can be recreated with the new language
                        var current: Context = context
                        // This stops at the first Activity or at a context that is not a wrapper.
                        // For example, a ContextThemeWrapper around MainActivity unwraps in one
                        // step.
                        while (current is ContextWrapper && current !is Activity) current = current.baseContext
                        // If no Activity is found, the as? cast yields null and nothing is
                        // recreated, but the language has already been saved.
                        if (current is MainActivity) current.recreateAtChatList() else (current as? Activity)?.recreate()
                    } catch (_: Exception) { failed = true }
                }
            }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("language-$code"), showChevron = true) {
                // The mark follows AppLanguage.selected rather than local state. With a null
                // onClick, only the surrounding button handles taps.
                RadioButton(selected = AppLanguage.selected == code, onClick = null)
                Spacer(Modifier.width(12.dp))
                Text(label, modifier = Modifier.weight(1f))
            }
        }
        if (failed) Text(uiText(R.string.copy_9f34fd8e6f05, "Не удалось сохранить язык. Попробуй ещё раз."), color = MaterialTheme.colorScheme.error)
        ShumButton(text = uiText(R.string.copy_a7a4033657e8, "Закрыть"), onClick = { expanded = false }, neutral = true)
    }
}
