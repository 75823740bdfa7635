/*
 * Loads a sync diagnostics report once, off the main thread, and shows it in a dialog where it can
 * be copied to the clipboard. Three remembered state values drive the content: the report text, a
 * load-failure flag and a copied flag. The load sets either the report or the failure flag, and
 * the copy button stays disabled until a report exists.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.SyncDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connection diagnostics dialog: loads the diagnostics report in the background and lets it be copied.
 */
@Composable
fun SyncDiagnosticsDialog(onClose: () -> Unit) {
    val context = LocalContext.current.applicationContext
    val clipboard = LocalClipboardManager.current
    var report by remember { mutableStateOf<String?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once while the dialog stays in composition, and it is cancelled
    // when the dialog leaves.
    LaunchedEffect(Unit) {
        try {
            report = withContext(Dispatchers.IO) { SyncDiagnostics.report(context) }
        } catch (error: CancellationException) {
            // Rethrown so that closing the dialog cancels the load instead of showing the failure
            // message.
            throw error
        } catch (_: Exception) {
            loadFailed = true
        }
    }
    ShumPanelDialog(uiText(R.string.copy_f00dcb8ef6f0, "Проверка связи"), onClose) {
        Text(
            uiText(R.string.copy_2aafc037f99e, "Если связь зависла, скопируй отчёт и передай создателю shumIM. В нём только версия приложения, модель телефона и коды сбоев — без переписки, имён и секретных кодов."),
            color = numberInk,
        )
        if (loadFailed) Text(uiText(R.string.copy_fceeb9c09a12, "Не удалось прочитать отчёт"), color = MaterialTheme.colorScheme.error)
        if (copied) Text(uiText(R.string.copy_d2d08c715ee6, "Скопировано"), color = numberInk)
        ShumButton(uiText(R.string.copy_8ec2c58498ce, "Скопировать отчёт"), onClick = {
            report?.let {
                clipboard.setText(AnnotatedString(it))
                // Once set, this flag is never cleared, so the confirmation stays visible until
                // the dialog closes.
                copied = true
            }
        }, enabled = report != null)
        ShumButton(uiText(R.string.copy_a7a4033657e8, "Закрыть"), onClose)
    }
}
