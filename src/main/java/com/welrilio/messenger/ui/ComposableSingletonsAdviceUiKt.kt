/*
 * Provides prebuilt composable pieces for a daily advice card: a collapsed header row, a labeled
 * close icon, and the contents of a share button and a copy button. Icons are loaded from drawable
 * resources at fixed dp sizes. The bulb tint and the text styles come from ModernChats. Each label
 * is produced by uiText from a resource ID and an inline literal.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * The close icon passes a uiText string as its contentDescription, so screen readers announce it.
 * Every other icon here passes null and is treated as decorative. In the share and copy contents,
 * a 10dp Spacer separates the 24dp icon from its label.
 */
internal object `ComposableSingletons$AdviceUiKt` {
    // Collapsed "advice of the day" header row
    internal val `lambda$694292248`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // spacedBy(12.dp) places 12dp between the bulb, the title and the chevron, inside 14dp
            // horizontal and 10dp vertical padding.
            Icon(
                painterResource(R.drawable.shumim_modern_advice_bulb),
                null,
                Modifier.size(24.dp),
                tint = ModernChats.adviceIcon
            )
            // weight(1.0f) gives the title all the width left after the icons and gaps, which
            // pushes the chevron to the far end of the row. For example, a 360dp row minus 28dp of
            // padding, 44dp of icons and 24dp of gaps leaves 264dp for the text.
            Text(
                uiText(R.string.copy_5a652dc68986, "\u0421\u043e\u0432\u0435\u0442 \u0434\u043d\u044f"),
                Modifier.weight(1.0f),
                style = ModernChats.typography.bodyLarge
            )
            // The 20dp chevron uses the default tint, unlike the bulb. CenterVertically aligns it
            // with the 24dp bulb and the title.
            Icon(painterResource(R.drawable.shumim_modern_chevron_down), null, Modifier.size(20.dp))
        }
    }

    // Close icon
    internal val `lambda$1721345378`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.shumim_modern_close),
            uiText(R.string.copy_a7a4033657e8, "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"),
            Modifier.size(24.dp)
        )
    }

    // Share button content
    internal val `lambda$682505578`: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.shumim_modern_share), null, Modifier.size(24.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            uiText(R.string.copy_a9c589c64610, "\u041a\u0438\u043d\u0443\u0442\u044c \u0441\u0432\u043e\u0438\u043c"),
            style = ModernChats.typography.labelLarge
        )
    }

    // Copy button content
    internal val `lambda$1840743788`: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.shumim_modern_copy), null, Modifier.size(24.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            uiText(R.string.copy_1ecddf40bfeb, "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c"),
            style = ModernChats.typography.labelLarge
        )
    }
}
