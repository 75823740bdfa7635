/*
 * Builds a group-creation form in Compose that gathers a group name, a description, two linked
 * switches and a set of chosen contact device ids. All of these are held in rememberSaveable
 * state, so they survive configuration changes. A LazyColumn shows a settings card, then a header
 * with the selection count, then an empty-state message or one selectable row per contact. The
 * consent switch exists only while the storage switch is on, and turning that switch off clears
 * consent, so the two values never disagree.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.i18n.uiText

@Composable
fun CreateGroupScreen(
    contacts: List<PersonalContact>,
    onBack: () -> Unit,
    onCreate: (String, String, Boolean, List<String>) -> Unit,
    onError: (String) -> Unit
) {
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var presenceConsent by rememberSaveable { mutableStateOf(false) }
    var encryptLocalStorage by rememberSaveable { mutableStateOf(false) }
    // Holds device ids rather than contacts, so selection survives list reloads as long as the ids
    // stay the same. It starts empty, so the header count begins at zero.
    var selected by rememberSaveable { mutableStateOf(emptyList<String>()) }
    ShumScaffold(
        title = uiText(R.string.copy_002a4c960f64),
        onBack = onBack
    ) { padding ->
        val canCreate =
            name.isNotBlank() && selected.isNotEmpty() &&
                (!encryptLocalStorage || encryptLocalStorage && presenceConsent)
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 92.dp)
        ) {
            item {
                SettingsCard {
                    // The initial value is read only the first time this item is composed. Later
                    // edits to name or description do not reset it. They only widen the expanded
                    // condition below.
                    var showAdvanced by rememberSaveable { mutableStateOf(name.isNotBlank() || description.isNotBlank()) }
                    Text(uiText(R.string.copy_e049c2b8747d), style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                    // This field and the one inside the expandable panel both read and write the
                    // same name state, so typing in either updates the other.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text(uiText(R.string.copy_843d333600f7)) },
                        newGrant = false,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(uiText(R.string.copy_33f9bfb85448))
                    // Switching off also sets presenceConsent to false. Without that, a consent
                    // given earlier would stay true while its switch is hidden.
                    ExpressiveSwitchCard(
                        title = uiText(R.string.copy_92024501b76f),
                        subtitle = uiText(R.string.copy_a19008aad2a1),
                        checked = encryptLocalStorage,
                        onCheckedChange = {
                            encryptLocalStorage = it
                            if (!it) presenceConsent = false
                        }
                    )
                    // The consent switch is composed only while storage encryption is on, which is
                    // why the off branch above has to clear its value.
                    if (encryptLocalStorage) {
                        ExpressiveSwitchCard(
                            title = uiText(R.string.copy_5f5af87fa16d),
                            subtitle = uiText(R.string.copy_1c1e4eda63bb),
                            checked = presenceConsent,
                            onCheckedChange = { presenceConsent = it }
                        )
                    }
                    // Expanded is also forced true while name or description has text. Collapsing
                    // then only sets showAdvanced to false, and the panel stays open until both
                    // fields are blank again.
                    ShumExpandableGlassPanel(
                        expanded = showAdvanced || name.isNotBlank() || description.isNotBlank(),
                        onExpandedChange = { showAdvanced = it },
                        title = uiText(R.string.copy_2edee1f87f24),
                        subtitle = uiText(R.string.copy_226adfcdac3d),
                        modifier = Modifier
                    ) {
                        // The description preview appears only once the description has non-blank
                        // text, so an empty or whitespace-only value shows no heading.
                        if (description.isNotBlank()) {
                            Text(
                                uiText(R.string.copy_07a257e0d721),
                                style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                                color = androidx.compose.material3.MaterialTheme.colorScheme.primary
                            )
                            Text(description, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                        }
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            label = { Text(uiText(R.string.copy_0ee34711fe8f)) },
                            newGrant = false,
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = description,
                            onValueChange = { description = it },
                            label = { Text(uiText(R.string.copy_13313efa0472)) },
                            newGrant = false,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
            item {
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(ShumIcons.Group, contentDescription = null, modifier = Modifier.size(24.dp))
                    // The header is rebuilt on every selection change, because selected.size is
                    // read here. Checking two contacts passes 2 along with the resource id and the
                    // fallback literal.
                    Text(
                        uiText(
                            R.string.copy_a8f1df6fc824,
                            "\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438 \u00b7 \u0432\u044b\u0431\u0440\u0430\u043d\u043e {0}",
                            selected.size
                        ),
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium
                    )
                }
            }
            // The empty state is added as an extra item. The header above still renders, showing a
            // count of zero.
            if (contacts.isEmpty()) {
                item {
                    EmptyState(uiText(R.string.copy_a0a84906497f), uiText(R.string.copy_77f28d506c49))
                }
            }
            // LazyColumn keys must be unique, so each contact in the list needs a distinct
            // participant.deviceId. Otherwise the list fails when it composes the items.
            items(contacts, key = { it.participant.deviceId }) { contact ->
                ParticipantSelectionItem(
                    contact = contact,
                    selected = contact.participant.deviceId in selected,
                    direct = true,
                    onSelectedChange = { checked ->
                        selected = if (checked) (selected + contact.participant.deviceId).distinct() else selected - contact.participant.deviceId
                    }
                )
            }
        }
    }
}
