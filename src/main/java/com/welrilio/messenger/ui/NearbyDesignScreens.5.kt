package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyChatReadiness

@Composable
private fun NearbyHint(vector: ImageVector, text: String) {
    Row(
        Modifier.padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The null content description keeps screen readers on the text alone.
        Icon(vector, null, Modifier.size(18.dp), tint = SettingsMuted)
        // weight(1f) gives the text the width left after the icon, so long hints wrap instead of
        // pushing the icon off the row.
        Text(text, Modifier.weight(1f), color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun NearbyHelpRow(vector: ImageVector, title: String, text: String) {
    // Top alignment keeps the icon level with the title when the text wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Icon(vector, null, Modifier.size(25.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(text, color = SettingsMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Because this `when` is an expression over an enum, adding a new Direct value won't compile until
 * it gets a label here.
 */
fun NearbyChatReadiness.directLabel(): String = when (direct) {
    NearbyChatReadiness.Direct.READY -> uiText(R.string.copy_78a8d0e77b15, "Напрямую — готово")
    NearbyChatReadiness.Direct.VERIFY_CODE -> uiText(R.string.copy_fe59d0c916ec, "Сначала сверьте код защиты")
    NearbyChatReadiness.Direct.CONTACT_UPDATING -> uiText(R.string.copy_50756b48e1e9, "Изменение контакта ещё не завершено")
    NearbyChatReadiness.Direct.UNAVAILABLE -> uiText(R.string.copy_9aeb261963d8, "Этот чат пока недоступен для связи рядом")
    NearbyChatReadiness.Direct.SETUP_REQUIRED -> uiText(R.string.copy_94cd1929cbfe, "Сначала настрой защиту чата")
}
