/*
 * Builds the group-chat mention feature: choosing which members can be mentioned, showing them in
 * a picker, and marking mentions inside message text. groupMentionCandidates filters and orders
 * the members for a typed query, and its result is the kind of list MentionPicker expects. The
 * picker hands the tapped Participant back through select. messageMentions takes stored Mention
 * ranges and adds styling, a tagged annotation and, when a handler is given, a clickable link to
 * each valid range.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Mention
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import java.util.Locale

/**
 * Keeps only active members with a non-blank name that contains the trimmed query, ignoring case;
 * a blank query matches every such member. distinctBy keeps the first entry for each deviceId.
 * Ties on the root-lowercased name are broken by deviceId, so "anna"/d2 and "Anna"/d1 come out as
 * d1, then d2.
 */
internal fun groupMentionCandidates(
    members: List<Participant>,
    query: String,
): List<Participant> = members.asSequence()
    .filter { it.active && it.displayName.isNotBlank() && it.displayName.contains(query.trim(), ignoreCase = true) }
    .distinctBy { it.deviceId }
    .sortedWith(compareBy({ it.displayName.lowercase(Locale.ROOT) }, { it.deviceId }))
    .toList()

@Composable
internal fun MentionPicker(
    members: List<Participant>,
    appearance: ChatAppearance,
    select: (Participant) -> Unit,
) {
    // Shows a header, then either an empty-state line or a list that scrolls once it passes 168dp.
    val palette = appearance.palette
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).testTag("mention-picker"),
        shape = RoundedCornerShape(18.dp),
        color = palette.chrome,
        contentColor = palette.accent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, palette.accent.copy(alpha = 0.4f)),
    ) {
        Column {
            Text(uiText(R.string.copy_c792a4f16c27, "К кому обращаемся?"), Modifier.padding(horizontal = 14.dp, vertical = 8.dp), style = MaterialTheme.typography.labelMedium)
            if (members.isEmpty()) {
                Text(uiText(R.string.copy_16b52800700d, "Нет участников с таким именем"), Modifier.padding(14.dp), style = MaterialTheme.typography.bodySmall)
            } else {
                LazyColumn(Modifier.heightIn(max = 168.dp)) {
                    // LazyColumn keys must be unique, so a list with repeated deviceIds would fail
                    // here; groupMentionCandidates removes such duplicates.
                    items(members, key = { it.deviceId }) { participant ->
                        Row(
                            Modifier.fillMaxWidth().clickable { select(participant) }.testTag("mention-choice-${participant.deviceId}")
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PersonAvatar(participant, Modifier.size(36.dp))
                            // The weighted, single-line, ellipsized name takes the leftover width,
                            // so the trailing "@" stays visible even for long names.
                            Text(participant.displayName, Modifier.weight(1f), fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Text("@", style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}

internal fun messageMentions(
    text: AnnotatedString,
    mentions: List<Mention>,
    style: SpanStyle,
    open: ((String) -> Unit)?,
): AnnotatedString = AnnotatedString.Builder(text).apply {
    // Ranges that are negative, past the end or empty are skipped. With text length 10, end 12 is
    // dropped, and so is start 4 with end 4.
    mentions.forEach { mention ->
        if (mention.start < 0 || mention.end > text.length || mention.end <= mention.start) return@forEach
        addStyle(style, mention.start, mention.end)
        // The participant id is attached under this tag whether or not open is given, so later
        // code can still find which span is which mention.
        addStringAnnotation("shumim.mention", mention.participantId, mention.start, mention.end)
        // A clickable link is added only when a handler exists; otherwise the mention is just
        // styled text.
        if (open != null) addLink(
            LinkAnnotation.Clickable("mention:${mention.participantId}", TextLinkStyles(style)) {
                open(mention.participantId)
            },
            mention.start,
            mention.end,
        )
    }
}.toAnnotatedString()
