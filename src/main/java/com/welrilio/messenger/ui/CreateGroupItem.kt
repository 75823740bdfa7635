/*
 * Renders one contact row of the create-group list: its check state is read from a shared
 * MutableState list of selected device ids, and each tap writes a new list back to that state.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.data.PersonalContact

// One selectable contact in the create-group list; at most 99 contacts can be selected.
@Composable
internal fun LazyItemScope.CreateGroupItem(
    items: List<PersonalContact>,
    index: Int,
    busy: Boolean,
    selected: MutableState<List<String>>,
) {
    val c = items[index]
    val cid = c.participant.deviceId
    // Rows match the selection by device id, not by position in items.
    val checked = cid in selected.value
    // Once 99 ids are selected, unchecked rows lock but checked rows stay enabled, so a selection
    // can still be removed; busy locks every row.
    val disabled = busy || (selected.value.size >= 99 && !checked)
    SettingsCard {
        Row(
            Modifier.fillMaxWidth().toggleable(checked, !disabled, Role.Checkbox) { v ->
                val me = selected.value
                // toggleable passes the opposite of checked, so v is true only when cid is absent
                // and no duplicate is added; assigning a new list updates the state.
                selected.value = if (v) me + cid else me - cid
            }.testTag("group-select-${c.participant.deviceId}").padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonAvatar(c.participant, Modifier.size(44.dp))
            Text(c.participant.displayName, Modifier.weight(1f))
            // The null handler leaves taps to the row's toggleable, so the box only mirrors the
            // row's state.
            Checkbox(checked, null, enabled = !disabled)
        }
    }
}
