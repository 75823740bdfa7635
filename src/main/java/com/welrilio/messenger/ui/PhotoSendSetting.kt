/*
 * Shows a settings row whose switch decides whether pictures are compressed before sending, and
 * stores that choice in a PhotoSendSettings store built from the current context. The on-screen
 * `compress` state mirrors the stored value. A toggle writes to the store first and updates the
 * screen only if that write does not throw. A failed write instead sets `failed`, which shows an
 * error line. When compression is off, an extra note about sending originals appears.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoSendSettings

@Composable
fun PhotoSendSetting() {
    val app = LocalContext.current
    // Keyed on the context, so a new context builds a new store instead of reusing the old one.
    val store = remember(app) { PhotoSendSettings(app) }
    // Reads the stored value once per store; a new store re-reads it, while later recompositions
    // keep the local copy.
    var compress by remember(store) { mutableStateOf(store.compress) }
    // Not keyed, so an error stays visible across recompositions until a later toggle succeeds.
    var failed by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = ProfileIcons.Avatar,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = numberInk,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left over, which pushes the switch to
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    uiText(R.string.copy_5bf34e3f2d1f, "Сжимать картинки при отправке"),
                    color = numberInk,
                    fontSize = 16.sp,
                )
                // The subtitle follows `compress`: true shows the faster-sending text, false shows
                // the original-file text.
                Text(
                    if (compress) {
                        uiText(R.string.copy_334b11dc9bb5, "Быстрее отправка, меньше трафика")
                    } else {
                        uiText(R.string.copy_c01d0be816f8, "Отправлять исходный файл")
                    },
                    color = SettingsMuted,
                    fontSize = 12.sp,
                )
            }
            Switch(
                checked = compress,
                onCheckedChange = { next ->
                    try {
                        // Writing the store before the local state means that if the setter
                        // throws, the switch keeps its old position instead of showing a value
                        // that was never saved.
                        store.compress = next
                        compress = next
                        // A successful write clears any error left by an earlier failed attempt.
                        failed = false
                    } catch (_: Exception) {
                        failed = true
                    }
                },
                modifier = Modifier.testTag("compress-photos"),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = numberPaper,
                    checkedTrackColor = AppAppearance.tokens.chat.accent,
                ),
            )
        }
        // The note on size limits and recipient requirements for originals only applies when
        // compression is off.
        if (!compress) {
            Text(
                uiText(
                    R.string.copy_2353d4ca109d,
                    "Оригиналы JPEG и PNG до 6 МБ и 64 Мп — вместе с данными снимка. Получателю нужна новая версия shumIM. Обрезка и рисунок создают уменьшенную копию.",
                ),
                color = SettingsMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        if (failed) {
            Text(
                uiText(
                    R.string.copy_987a6e24482c,
                    "Не удалось сохранить настройку. Попробуй ещё раз.",
                ),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
