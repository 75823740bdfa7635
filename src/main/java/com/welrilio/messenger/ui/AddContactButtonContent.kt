/*
 * Fills a row for adding a contact: avatar, gap, name and an add icon, in that order.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width

import com.welrilio.messenger.data.PersonalContact

@Composable
internal fun RowScope.AddContactButtonContent(contact: PersonalContact) {
    PersonAvatar(contact.participant, Modifier.size(40.dp))
    Spacer(Modifier.width(12.dp))
    // Weight 1 makes the name take all leftover width, so the icon sits at the row's end.
    Text(contact.participant.displayName, Modifier.weight(1.0f))
    Icon(ShumIcons.Add, null)
}
