/*
 * Shows who left one kind of reaction, as a small strip of overlapping avatars that opens a dialog
 * listing every author. The author list is built once per values list and feeds the strip, its
 * screen-reader text and the dialog. A local open flag links the strip's click to the dialog's
 * dismissal. Names and avatars are looked up in people by actor id, and localized fallback labels
 * are used where no name applies.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageLike
import com.welrilio.messenger.data.ReactionKind
import com.welrilio.messenger.i18n.uiText

@Composable
internal fun ReactionAuthorBadges(
    values: List<MessageLike>,
    people: Map<String, ReactionPerson>,
    kind: ReactionKind,
) {
    // Keyed on values, so the author list is rebuilt only when a different values list arrives,
    // not on every recomposition.
    val authors = remember(values) { reactionAuthors(values) }
    // With no authors, nothing is drawn and the open state below is never created, so when authors
    // later appear the dialog starts closed.
    if (authors.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    val tokens = AppAppearance.tokens
    val title = uiText(R.string.reaction_authors, "Кто поставил {0}", kind.symbol)
    Row(
        modifier = Modifier
            .height(32.dp)
            .widthIn(min = 32.dp)
            .testTag("reaction-authors-${kind.name}")
            .semantics(mergeDescendants = true) {
                // Merged semantics read the title followed by every author name joined with ", ",
                // including authors beyond the three avatars that are drawn.
                contentDescription = "$title: ${authors.joinToString { authorName(people, it) }}"
            }
            .clickable(
                role = Role.Button,
                onClickLabel = title,
            ) { open = true }
            .padding(end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy((-6).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most three avatars are drawn. The negative 6dp spacing makes them overlap, and the
        // 2dp border in the background colour draws a ring that keeps neighbouring avatars apart.
        authors.take(3).forEach { author ->
            AvatarImage(
                avatarId = people[author.actor]?.avatarId,
                contentDescription = null,
                modifier = Modifier
                    .size(27.dp)
                    .clip(CircleShape)
                    .background(tokens.background)
                    .border(2.dp, tokens.background, CircleShape),
            )
        }
        // Counts the authors without an avatar; for example, five authors give three avatars and
        // "+2".
        if (authors.size > 3) {
            Text(
                "+${authors.size - 3}",
                modifier = Modifier.padding(start = 10.dp),
                color = tokens.secondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // The dialog lists all authors, not only the first three. Both dismissing it and pressing OK
    // reset open to false.
    if (open) {
        ShumAlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton({ open = false }) { Text(stringResource(R.string.ok)) } },
            title = { Text(title) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The column is capped at 360dp and scrolls, so a long author list stays
                    // inside the dialog.
                    authors.forEach { author ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            AvatarImage(
                                avatarId = people[author.actor]?.avatarId,
                                contentDescription = null,
                                modifier = Modifier.size(36.dp),
                            )
                            // weight(1f) gives the name all the row width left after the 36dp
                            // avatar.
                            Text(authorName(people, author), modifier = Modifier.weight(1f).padding(start = 12.dp))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Own reactions always get the "you" label without a lookup in people. Other authors get their
 * name, and the generic participant label is used when the actor is missing from people or the
 * name is blank.
 */
private fun authorName(people: Map<String, ReactionPerson>, author: MessageLike): String = when {
    author.own -> uiText(R.string.reaction_you, "Вы")
    else -> people[author.actor]?.name?.takeIf(String::isNotBlank)
        ?: uiText(R.string.reaction_participant, "Участник")
}
