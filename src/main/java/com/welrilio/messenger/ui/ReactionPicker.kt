/*
 * Shows a horizontally scrolling row of reaction buttons, ordered by recently used reactions kept
 * in private shared preferences as a comma-joined string. The recents list is read once into
 * Compose state, and ReactionRecents.ordered derives the button order from it. A tap updates that
 * state through ReactionRecents.remember, saves it back, then calls onPick.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.data.ReactionKind
import com.welrilio.messenger.data.ReactionRecents

@Composable
fun ReactionPicker(
    enabled: Boolean,
    onPick: (ReactionKind) -> Unit,
) {
    // The application context keys the preferences lookup, so the lookup is redone only if that
    // context changes.
    val context = LocalContext.current.applicationContext
    val preferences = remember(context) {
        context.getSharedPreferences("reaction-picker", Context.MODE_PRIVATE)
    }
    // With nothing saved, "".split(',') gives a list holding one empty string, and that is what
    // ReactionRecents.ordered receives. The state is not keyed, so outside edits to the preference
    // are not seen after first composition.
    val recent = remember { mutableStateOf((preferences.getString("recent", "") ?: "").split(',')) }
    // The order is recomputed only when a tap replaces the recents list.
    val ordered = remember(recent.value) { ReactionRecents.ordered(recent.value) }
    Box(
        modifier = Modifier.padding(horizontal = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Four 56dp buttons with three 4dp gaps fill exactly 236dp (4×56 + 3×4), so more reactions
        // scroll.
        Row(
            modifier = Modifier
                .width(236.dp)
                .horizontalScroll(rememberScrollState())
                .testTag("reaction-picker"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled buttons keep the onSurface content color. The heart keeps the
            // "message-action-like" test tag while the others use their enum name.
            ordered.forEach { kind ->
                TextButton(
                    onClick = {
                        recent.value = ReactionRecents.remember(recent.value, kind)
                        preferences.edit().putString("recent", recent.value.joinToString(",")).apply()
                        onPick(kind)
                    },
                    enabled = enabled,
                    contentPadding = PaddingValues(4.dp),
                    colors = ButtonDefaults.textButtonColors(
                        disabledContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                    modifier = Modifier
                        .width(56.dp)
                        .heightIn(min = 56.dp)
                        .testTag(if (kind == ReactionKind.HEART) "message-action-like" else "message-action-${kind.name}")
                        .semantics { contentDescription = kind.title },
                ) { Text(kind.symbol, fontSize = 25.sp, lineHeight = 30.sp) }
            }
        }
    }
}
