/*
 * Shows a gesture message as a 64 dp image and offers a settings panel with three gesture
 * switches. GestureBubble picks either a native icon or kit artwork, depending on the gesture
 * kind's nativeIllustration flag. GestureEffectsSetting keeps a snapshot of GesturePreferences in
 * Compose state. Each toggle writes one boolean to the store and then rereads the whole snapshot,
 * which recomposes the switches.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.GesturePreferences
import com.welrilio.messenger.gestures.displayLabel
import com.welrilio.messenger.i18n.uiText

@Composable
fun GestureBubble(message: Message, gesture: GestureEvent) {
    // The tag adds the message clientId so each bubble can be found on its own in tests, and
    // screen readers announce the gesture's display label instead of the image.
    Box(Modifier.testTag("gesture-message-" + message.clientId).semantics { contentDescription = gesture.displayLabel }, contentAlignment = Alignment.TopStart) {
        if (gesture.kind.nativeIllustration) {
            PresenceGestureIcon(gesture.kind, Modifier.size(64.dp))
        } else {
            // The artwork path is the kind's wire value under "noise/", so a kind whose wire value
            // is w loads "noise/w".
            KitArt("noise/" + gesture.kind.wire, Modifier.size(64.dp), 192)
        }
    }
}

@Composable
fun GestureEffectsSetting() {
    val context = LocalContext.current
    // The snapshot is read once on first composition and then replaced only inside set, so changes
    // made elsewhere while this panel is shown do not appear here.
    var prefs by remember { mutableStateOf(GesturePreferences.read(context)) }
    // Persists the toggle and reloads the preferences so the switches reflect the stored values.
    fun set(key: String, value: Boolean) {
        GesturePreferences.store(context).edit().putBoolean(key, value).apply()
        prefs = GesturePreferences.read(context)
    }
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(uiText(R.string.copy_755e370cb659, "Жесты"), color = SettingsIvory, fontFamily = SettingsKitFont)
        // Each key is also used as the preference key and as the test tag suffix. In the when
        // below, any key other than "effects" or "sound" reads haptics.
        listOf("effects" to uiText(R.string.copy_df37c74a068d, "Анимации"), "sound" to uiText(R.string.copy_20a5a391436f, "Звуки жестов"), "haptics" to uiText(R.string.copy_a6ed5cda70c8, "Вибрация")).forEach { (key, label) ->
            val value = when (key) { "effects" -> prefs.effects; "sound" -> prefs.sound; else -> prefs.haptics }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = SettingsIvory, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The switch shows the stored value, so it flips only after set replaces prefs
                // with a fresh read.
                Switch(checked = value, onCheckedChange = { set(key, it) }, modifier = Modifier.testTag("gesture-setting-" + key).semantics { contentDescription = label })
            }
        }
        // This is a smaller, muted note shown below the three switches.
        Text(uiText(R.string.copy_46ff5deba574, "Без анимаций — короткая подпись. Звон бокалов звучит и в беззвучном режиме, по громкости будильника. Вибрация учитывает тихий режим."), color = SettingsMuted, fontSize = 12.sp)
    }
}
